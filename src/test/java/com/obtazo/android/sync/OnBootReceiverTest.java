/*
 * Calls the boot receiver directly with a boot-completed intent. Robolectric's record of started
 * services must then show the BackgroundService class started by explicit component in this app's
 * package.
 */
package com.obtazo.android.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

@RunWith(com.obtazo.AppTestRunner.class)
public class OnBootReceiverTest {

    @Test
    public void bootStartsTheConcreteBackgroundService() {
        Context context = RuntimeEnvironment.getApplication();
        new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService takes the earliest recorded start; if no service had been started
        // it would return null and the next line would fail.
        Intent started = Shadows.shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals("com.obtazo.android.kwiksync.service.BackgroundService", started.getComponent().getClassName());
        assertEquals(context.getPackageName(), started.getComponent().getPackageName());
    }
}
