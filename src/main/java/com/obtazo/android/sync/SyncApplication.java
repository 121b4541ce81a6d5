/*
 * Prepares shared preferences at every process start. It gives the device a default name once,
 * loads XML defaults, and then forces a fixed set of connection settings; in non-debuggable builds
 * it also resets the registrar and proxy settings. The forced values overwrite anything the user
 * stored, because they are written after the defaults and committed at the end.
 */
package com.obtazo.android.sync;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.ui.DeviceSupport;

public class SyncApplication extends Application implements DeviceSupport {

    /**
     * Set from a string resource in onCreate, so it stays null until the application has been
     * created.
     */
    public static String PREF_DEVICENAME;
    private static final String LOG_TAG = SyncApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        PREF_DEVICENAME = getString(R.string.libneroconnect_pref_deviceName_key);

        Log.d(LOG_TAG, "Loading default preferences");
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor commitEditor = appPrefs.edit();

        // isEmpty treats a missing and an empty stored name alike, so both get the default.
        if (TextUtils.isEmpty(appPrefs.getString(PREF_DEVICENAME, null))) {
            // no device name set yet -> use the default one.
            final String defaultString = getString(R.string.connect_default_device_name);
            // The resource text is used as a format pattern with Build.MODEL as its one argument.
            // Committing here stores the name before the later bulk commit.
            commitEditor.putString(PREF_DEVICENAME, String.format(defaultString, Build.MODEL))
                .commit();
        }

        // With readAgain true each XML file is read on every start, but setDefaultValues fills
        // only keys that have no value yet, so stored settings survive this step.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_syncapp, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_server_basic, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_server_advanced, true);

        Log.d(LOG_TAG, "Overriding preferences with custom values");
        commitEditor.
                putString(getString(R.string.libneroconnect_pref_servertimeout_key),        "600").
                putString(getString(R.string.libneroconnect_pref_networktimeout_key),       "60").
                putBoolean(getString(R.string.libneroconnect_pref_scantimeoutdisabled_key),   true).
                putBoolean(getString(R.string.libneroconnect_pref_autoconnectUsb_key),        true).
                putBoolean(getString(R.string.libneroconnect_pref_requiresConnectUsb_key),    true).
                putBoolean(getString(R.string.libneroconnect_pref_enableWiFiOnDemand_key),    false).
                putBoolean(getString(R.string.libneroconnect_pref_enableInterfaceBT_key),     false).
                putBoolean(getString(R.string.libneroconnect_pref_enableInterfaceNConnect_key),false).
                putBoolean(getString(R.string.libneroconnect_pref_enableInterfaceUSB_key),     true).
                putString(getString(R.string.libneroconnect_pref_httpPort_key),             "8044");

        // if it's not a developer version
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // A null value removes the proxy address key, and a proxy port of "0" is stored
            // alongside it.
            commitEditor.
                putString(getString(R.string.libneroconnect_pref_registrarHost_key),getString(R.string.libneroconnect_pref_registrarHost_default)).
                putString(getString(R.string.libneroconnect_pref_registrarPort_key),getString(R.string.libneroconnect_pref_registrarPort_default)).
                putString(getString(R.string.libneroconnect_pref_httpProxyAddr_key),null).
                putString(getString(R.string.libneroconnect_pref_httpProxyPort_key),"0");
        }

        // commit writes synchronously and returns false on failure; a failure is only logged, and
        // the application carries on either way.
        if (commitEditor.commit())
            Log.d(LOG_TAG, "Updating preferences succeeded");
        else
            Log.w(LOG_TAG, "Updating preferences FAILED!");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public boolean isSupportedAndroidDevice() {
        // Every device is reported as supported.
        return true;
    }
}
