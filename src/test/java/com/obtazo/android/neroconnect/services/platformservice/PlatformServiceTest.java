/*
 * Checks the device, platform and APK-version replies of PlatformService through Rpc. Before the
 * calls, the test stores a device name in the app's default shared preferences under the
 * deviceName preference key.
 */
package com.obtazo.android.neroconnect.services.platformservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PlatformServiceTest {
    @Test
    public void reportsDeviceAndPlatform() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_deviceName_key), "Kitchen Phone").commit();
        Rpc rpc = new Rpc(app, new PlatformService(app));

        Rpc.Reply device = rpc.get("/PlatformService/getDeviceInfo");
        assertEquals(device.text(), 200, device.status);
        // Build.MODEL and Build.VERSION.RELEASE come from Robolectric's emulated build, so the
        // expected values follow the SDK the runner uses.
        assertTrue(device.text(), device.text().contains("Kitchen Phone") && device.text().contains(Build.MODEL));

        String platform = rpc.get("/PlatformService/getPlatformInfo").text();
        assertTrue(platform, platform.contains(Build.VERSION.RELEASE));

        String apk = rpc.get("/PlatformService/getApkVersion").text();
        // The APK version reply must name the application's package.
        assertTrue(apk, apk.contains(app.getPackageName()));
    }
}
