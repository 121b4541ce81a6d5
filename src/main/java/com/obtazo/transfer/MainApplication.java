/*
 * Sets up the app in two stages. onCreate starts logging and the account, OAuth and WebDav parts
 * at once, while init() adds network status and analytics, and onCreate calls it only when
 * agreement is already stored. Lifecycle callbacks also track the last resumed activity for
 * getTopActivity.
 */
package com.obtazo.transfer;

import android.app.Activity;
import android.os.Bundle;

import com.obtazo.analytics.GAManager;
import com.obtazo.android.kwiksync.WebDavApplication;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.log.LoggerManager;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.discover.qrcode.NetworkConnectStatusManager;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.statement.SharedInfoService;

import java.lang.ref.WeakReference;

/**
 * The Application object the manifest names. onCreate sets up what runs before the user agrees;
 * init() starts the rest, once the user has agreed (at once when that is already stored).
 */
public class MainApplication extends BaseApplication {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MainApplication sInstance;

    /**
     * Weak, so holding the last resumed activity does not keep it alive after the system drops it.
     */
    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);
    private boolean mInited;

    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Registered before any activity can start, so the tracker sees each one from the first.
        registerActivityLifecycleCallbacks(new TopActivityTracker());
        ToastUtil.getInstance().init(this);
        LoggerManager.ClearCacheFile(this);
        LoggerManager.getLoggerInstance(MainApplication.class, this);
        AccountApplication.getInstance().init(this);
        NeroOAuth.getInstance().init(getString(R.string.oauth_client_id), getString(R.string.oauth_client_secret));
        WebDavApplication.getInstance().init(this);
        // Without stored agreement, the guarded parts stay off until something calls init().
        if (SharedInfoService.getInstance(this).getIsAgree()) {
            init();
        }
    }

    /**
     * Starts the parts that wait for the user's agreement; runs once.
     */
    public synchronized void init() {
        // mInited is set before the two setups run, so a later call returns here even if one of
        // them threw.
        if (mInited) {
            return;
        }
        mInited = true;
        NetworkConnectStatusManager.getInstance().init(this);
        GAManager.getInstance().init(this);
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * The activity in front, or null when none is resumed.
     */
    public Activity getTopActivity() {
        return mTopActivity.get();
    }

    private class TopActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume replaces the reference, so it names the most recently resumed activity
            // and still holds it after that activity pauses.
            mTopActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Compares identity, so destroying a background activity leaves the front one in
            // place.
            if (mTopActivity.get() == activity) {
                mTopActivity.clear();
            }
        }
    }
}
