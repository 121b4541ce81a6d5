/*
 * Drives the settings screen under Robolectric. It checks that keep-awake and connection reset
 * change what is stored, that each link starts the expected activity or chooser intent, and that
 * the about screen shows the formatted app version.
 */
package com.obtazo.android.kwiksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obtazo.android.kwiksync.uikit.PreferenceItemView;
import com.obtazo.uicommon.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the PC-sync settings and the screens they lead to. */
@RunWith(com.obtazo.AppTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Searches the whole window for views whose text contains the string, ignoring case, and
     * returns the first one in tree order; it throws if nothing matches.
     */
    private static TextView link(PreferencesActivity activity, int text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test
    public void keepAwakeAndConnectionResetChangeTheStoredSettings() {
        // Set before the activity is built, so the reset row shows this host when the screen
        // opens.
        WifiSyncApplication.getInstance().getSetting().setmLastConnectHost("192.168.1.5");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceItemView keepAwake = activity.findViewById(R.id.preference_keep_awake);
        PreferenceItemView reset = activity.findViewById(R.id.preference_connection_reset);
        assertEquals(activity.getString(R.string.settings_keep_awake),
                ((TextView) keepAwake.findViewById(R.id.setting_title)).getText().toString());

        // Keep-awake starts on, and one click on its switch must store false.
        assertTrue(keepAwake.getSwitch().isChecked());
        keepAwake.getSwitch().performClick();
        assertFalse(WifiSyncApplication.getInstance().getSetting().getKeepDeviceAwake());

        // The reset row shows the stored host. A click clears both the shown value and the stored
        // one, which is read back through a fresh `Settings` rather than the application's copy.
        assertEquals("192.168.1.5", reset.getDefaultValue().getText().toString());
        reset.performClick();
        assertEquals("", reset.getDefaultValue().getText().toString());
        assertEquals("", new com.obtazo.android.kwiksync.entity.Settings(activity).getmLastConnectHost());
    }

    @Test
    public void linksOpenHelpAboutShareAndFeedback() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        activity.findViewById(R.id.setting_knowhow).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        // The help page's address travels in the `KEY_NOTIFICATION_URL` extra.
        assertTrue(help.getStringExtra("KEY_NOTIFICATION_URL").startsWith("https://"));

        link(activity, R.string.settings_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        link(activity, R.string.settings_share).performClick();
        // Sharing starts a chooser, and `EXTRA_INTENT` holds the wrapped send intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.obtazo.android.kwiksync"));

        // "Do you like this app?" - No leads to the feedback mail
        link(activity, R.string.common_feedback).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the "No" answer. Idling runs what it posts, and the next started
        // activity is a chooser wrapping a `mailto:` send.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The shown text is the version string resource formatted with `getAppVersion()`.
        assertEquals(about.getString(R.string.kwiksync_about_version, about.getAppVersion()),
                ((TextView) about.findViewById(R.id.kwiksync_about_version)).getText().toString());
    }
}
