/*
 * Checks that PowerManagerService turns a sticky battery broadcast into a status reply that gives
 * the charge as a percentage and names the charging status and the plug type.
 */
package com.obtazo.android.neroconnect.services.powermanagerservice;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PowerManagerServiceTest {
    @Test
    public void reportsBatteryLevelStatusAndUsbPlug() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB);
        // Sent sticky before the service is built, so the broadcast is still there for a later
        // receiver registration to pick up.
        app.sendStickyBroadcast(battery);
        Rpc rpc = new Rpc(app, new PowerManagerService(app));

        String status = rpc.get("/PowerManagerService/getBatteryStatus").text();
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90, shown as 90%.
        assertTrue(status, status.contains("90%"));
        assertTrue(status, status.contains("BATTERY_STATUS_CHARGING"));
        assertTrue(status, status.contains("BATTERY_PLUGGED_USB"));
    }
}
