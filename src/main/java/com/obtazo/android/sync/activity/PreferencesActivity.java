/*
 * Preference screen for the sync app: it loads the preference XML, enables the MAC filter entry
 * only when it has stored values and the MTP entry only above Gingerbread MR1, and removes the
 * debugging category from non-debuggable builds. It listens for shared preference changes only
 * while resumed.
 */
package com.obtazo.android.sync.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.obtazo.android.common.MultiSelectListPreference;
import com.obtazo.android.common.ui.BasePreferenceActivity;
import com.obtazo.android.sync.R;

public class PreferencesActivity extends BasePreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preferences_syncapp);

    Preference pref;

    pref = this.findPreference(getString(R.string.libneroconnect_pref_mac_filter_key));
    if (pref != null) {
      // Greyed out while MultiSelectListPreference.isEmpty reports no values for this key.
      pref.setEnabled(!MultiSelectListPreference.isEmpty(this, R.string.libneroconnect_pref_mac_filter_key));
    }

    pref = this.findPreference(getString(R.string.libneroconnect_pref_mtp_forces_usb_mode_key));
    if (pref != null) {
      // only enabled above API level 10
      pref.setEnabled(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1);
    }

    // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute, which debug builds set.
    boolean isDebugBuild = (0 != (getApplicationInfo().flags &
        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));

    if (!isDebugBuild) {
      getPreferenceScreen().removePreference(
          findPreference(getString(R.string.syncapplib_pref_category_debugging)));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Unregistered here and registered again in onResume, so changes are only delivered while the
    // screen is in the foreground.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
  }
}
