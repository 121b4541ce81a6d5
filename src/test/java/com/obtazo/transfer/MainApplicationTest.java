/*
 * Checks that the single Application object serves as the instance of all three application types,
 * and that both generations finish their startup.
 */
package com.obtazo.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.sync.SyncApplication;
import com.obtazo.common.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MainApplicationTest {
    @Test
    public void oneApplicationObjectStartsBothGenerations() {
        // The test runner supplies this object; the cast assumes it is a MainApplication.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        // The same object has to be returned by the instance getters of the base class and of the
        // sync class.
        assertSame(app, BaseApplication.getInstance());
        assertSame(app, WifiSyncApplication.getInstance());
        // PC-sync generation: settings, airborne client and the default device name
        assertNotNull(WifiSyncApplication.getInstance().getSetting());
        assertNotNull(WifiSyncApplication.getInstance().getClient());
        // A device name has been stored under PREF_DEVICENAME in the default preferences by the
        // time startup ends.
        assertFalse(TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SyncApplication.PREF_DEVICENAME, null)));
        // file-transfer generation: routes registered without a dex scan
        assertTrue(ARouter.getInstance().build("/app/UserAgreeInitService/").navigation() instanceof UserAgreeInitService);
    }
}
