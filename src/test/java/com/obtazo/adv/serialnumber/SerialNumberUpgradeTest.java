/*
 * Tests that the serial-number dialog refuses bad codes and that ads stay on afterwards. enter
 * opens the dialog as five icon clicks would, splits the code on dashes into the dialog's four
 * fields, presses the positive button and idles the main looper so the resulting toast is shown.
 * Each check then reads the text of the latest toast.
 */
package com.obtazo.adv.serialnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.obtazo.AppTestRunner;
import com.obtazo.adv.R;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.transfer.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SerialNumberUpgradeTest {
    private Activity mActivity;

    @Before
    public void agreedStart() throws Exception {
        AppStart.start(true);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void enter(String code) {
        new SerialNumberUpgrade(mActivity).onIconClicked5Times();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The code needs at least four dash-separated groups, or parts[i] throws; any groups after
        // the fourth are ignored.
        String[] parts = code.split("-");
        int[] ids = {R.id.editTxtSerialNumFirst, R.id.editTxtSerialNumSecond, R.id.editTxtSerialNumThird,
                R.id.editTxtSerialNumFourth};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(parts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void malformedAndExpiredCodesAreRefusedAndAdsStay() {
        // The test requires isSupport to report the feature before it drives the dialog.
        assertTrue(SerialNumberUpgrade.isSupport());
        // letters outside the code's alphabet
        enter("ABCD-EFGH-IJKL-MNOQ");
        assertEquals(mActivity.getString(R.string.neroadv_serial_number_invalid), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the second check from passing on the toast left by the first
        // code.
        ShadowToast.reset();
        // well formed, but it ran out in 1970
        enter("WWWW-WXFT-WWWW-WCPF");
        assertEquals(mActivity.getString(R.string.neroadv_serial_number_invalid), ShadowToast.getTextOfLatestToast());
        // After both refusals, no valid serial number is stored and ads are still wanted.
        assertFalse(SerialNumberManager.getInstance().hasValidSerialNumber());
        assertTrue(ExternalADManager.getInstance().needShowAD());
    }
}
