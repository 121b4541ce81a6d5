/*
 * Starts the app with no stored consent and checks that cancelling the protocol dialog leaves it
 * unconsented, uninitialized and closing.
 */
package com.obtazo.statement.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.obtazo.AppTestRunner;
import com.obtazo.statement.R;
import com.obtazo.statement.SharedInfoService;
import com.obtazo.transfer.AppStart;
import com.obtazo.transfer.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ProtocolActivityTest {
    @Before
    public void firstStart() throws Exception {
        // false stores "not agreed" before onCreate runs, so the protocol dialog is expected to
        // show.
        AppStart.start(false);
    }

    @Test
    public void cancelQuitsWithoutConsent() {
        // setup() shows the dialog; the cancel view is looked up in the window of the latest
        // dialog.
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().findViewById(R.id.tv_cancel).performClick();
        assertFalse(SharedInfoService.getInstance(RuntimeEnvironment.getApplication()).getIsAgree());
        // Without consent, the Application's initialization must not have run.
        assertFalse(MainApplication.getInstance().isInited());
        assertTrue(activity.isFinishing());
    }
}
