package com.obtazo.android.kwiksync;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The PC-sync app's About screen: icon, name, version and copyright, reached from the settings.
 */
public class AboutActivity extends WTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kwiksync_activity_about);
        // The action bar can be absent, for example under a theme without one, so it is checked
        // before use.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Gives the action bar the app's background colour through the base class.
        handleActionBarBackground();

        ((TextView) findViewById(R.id.kwiksync_about_version)).setText(
                getString(R.string.kwiksync_about_version, getAppVersion()));
        ((TextView) findViewById(R.id.kwiksync_about_copyright)).setText(
                getString(R.string.kwiksync_about_copyright, Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home. Finishing returns to the screen underneath,
        // and other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The version name of this package, or "?" when the package manager does not know it. */
    String getAppVersion() {
        // Any failure of the lookup, including an unknown package, gives the placeholder "?"
        // rather than an exception.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "?";
        } catch (Exception e) {
            return "?";
        }
    }
}
