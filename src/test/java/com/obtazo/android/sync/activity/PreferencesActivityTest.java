/*
 * Builds the sync preferences screen. The USB auto-connect box must start checked and write its
 * new value straight to shared preferences. The MAC filter entry must exist but be disabled, and
 * the MTP USB-mode entry must be enabled. The debugging category must be absent, leaving two
 * top-level entries.
 */
package com.obtazo.android.sync.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.obtazo.android.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.obtazo.AppTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void showsTheSyncSettingsWithoutTheDebuggingCategoryInAReleaseBuild() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        CheckBoxPreference usb = (CheckBoxPreference) activity.findPreference(activity.getString(R.string.libneroconnect_pref_autoconnectUsb_key));
        assertTrue(usb.isChecked());
        // setChecked stores the value at once, so reading it back with a default of true shows
        // that false was written.
        usb.setChecked(false);
        assertFalse(usb.getSharedPreferences().getBoolean(activity.getString(R.string.libneroconnect_pref_autoconnectUsb_key), true));

        // no computers allowed yet: the filter has nothing to edit
        Preference macFilter = activity.findPreference(activity.getString(R.string.libneroconnect_pref_mac_filter_key));
        assertNotNull(macFilter);
        assertFalse(macFilter.isEnabled());
        assertTrue(activity.findPreference(activity.getString(R.string.libneroconnect_pref_mtp_forces_usb_mode_key)).isEnabled());
        // the manifest is not debuggable
        assertNull(activity.findPreference(activity.getString(R.string.syncapplib_pref_category_debugging)));
        // Counts only the screen's top-level items; preferences inside categories are not
        // included.
        assertEquals(2, activity.getPreferenceScreen().getPreferenceCount());
    }
}
