/*
 * Asks a DeviceServer for the device-info answer for the Robolectric application, parses it as
 * JSON and checks each field against what the platform reports: the build constants, the package's
 * version code as a string, and a fixed app id.
 */
package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.obtazo.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The answer to the PC's "info" command: the phone's name, its app version and the airborne app
 * id, with result code 0.
 */
@RunWith(AppTestRunner.class)
public class DeviceServerTest {

    @Test
    public void infoAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject info = new JSONObject(new DeviceServer().getDeviceInfo(context));

        assertEquals("info", info.getString("ret"));
        assertEquals(0, info.getInt("code"));
        assertEquals(Build.MODEL, info.getString("name"));
        // The description is the three build strings joined with no separator, so manufacturer
        // "A", device "b" and product "c" give "Abc".
        assertEquals(Build.MANUFACTURER + Build.DEVICE + Build.PRODUCT, info.getString("description"));
        assertEquals(String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode),
                info.getString("version"));
        assertEquals(305, info.getInt("appId"));
    }
}
