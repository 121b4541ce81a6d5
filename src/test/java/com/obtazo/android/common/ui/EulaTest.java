/*
 * Checks the licence prompt that Eula.show opens for an activity. show returns false when it opens
 * a dialog and true once acceptance has been stored; accepting stores it, declining finishes the
 * activity. The host Application is replaced by App, whose static flag decides whether the device
 * counts as supported. An unsupported device gets a not-supported message instead of the licence,
 * and its negative button also finishes the activity.
 */
package com.obtazo.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.obtazo.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class EulaTest {
    /** The host application says whether the device is supported. */
    public static class App extends Application implements DeviceSupport {
        /**
         * Static so a test can set it before the activity is built; each test sets it first
         * because the value carries over between tests.
         */
        static boolean supported = true;

        @Override
        public boolean isSupportedAndroidDevice() {
            return supported;
        }
    }

    @Test
    @Config(application = App.class)
    public void asksOnceAndRemembersTheAcceptance() {
        App.supported = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Eula.show(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("End-user licence agreement."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Eula.isAccepted(activity));

        // Once accepted, show returns true and opens no new dialog; the latest dialog is still the
        // one clicked above.
        assertTrue(Eula.show(activity));
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    @Config(application = App.class)
    public void declineOrAnUnsupportedDeviceEndsTheActivity() {
        App.supported = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Eula.show(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Declining does not store acceptance.
        assertFalse(Eula.isAccepted(activity));

        App.supported = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Eula.show(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(com.obtazo.android.commonui.R.string.txt_device_not_supported),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
