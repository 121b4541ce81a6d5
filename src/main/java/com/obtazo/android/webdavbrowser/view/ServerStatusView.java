/*
 * Lifecycle callbacks a host activity forwards to a status view, including state retained across
 * configuration changes.
 */
package com.obtazo.android.webdavbrowser.view;

import android.app.Activity;

public interface ServerStatusView {
    void onCreate(Activity activity, Class<?> mainTarget, Object retained);

    Object onRetainNonConfigurationInstance();

    void onStop(Object retained);

    void onResume();

    void onPause();
}
