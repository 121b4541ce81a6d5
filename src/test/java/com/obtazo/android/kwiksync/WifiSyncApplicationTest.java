package com.obtazo.android.kwiksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.preference.PreferenceManager;

import com.obtazo.android.kwiksync.nativeLayer.CGlobalService;
import com.obtazo.android.kwiksync.nativeLayer.CUtility;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the PC-sync app's start, with the native library and the assets it needs. */
@RunWith(com.obtazo.AppTestRunner.class)
public class WifiSyncApplicationTest {

    @Test
    public void startLoadsTheNativeLibraryFontsAndDefaultSettings() throws Exception {
        WifiSyncApplication app = WifiSyncApplication.getInstance();
        // onCreate loaded the library and its interface check passed: native calls answer
        assertEquals(1, CUtility.getAPIVersion());
        CGlobalService.checkIsInterfaceMatched();
        // the three Roboto faces come from the assets under the names the app opens
        assertNotNull(app.getTypeRegular());
        assertNotNull(app.getTypeLight());
        assertNotNull(app.getTypeBold());
        assertNotSame(app.getTypeRegular(), app.getTypeBold());
        assertNotNull(app.getAssets().open("Roboto-Light.ttf"));
        // the REST server's defaults
        assertEquals("8044", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.libneroconnect_pref_httpPort_key), null));
        assertEquals("600", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.libneroconnect_pref_servertimeout_key), null));
        // keep-awake defaults to on
        assertEquals(true, app.getSetting().getKeepDeviceAwake());
    }
}
