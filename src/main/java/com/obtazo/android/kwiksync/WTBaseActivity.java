package com.obtazo.android.kwiksync;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/**
 * Base of the PC-sync screens that use the framework action bar. It knows whether the screen is
 * in the foreground, so that work finishing later can skip dialogs, and gives the action bar the
 * app's colour.
 */
public class WTBaseActivity extends Activity {

    /** True between onResume and onPause. */
    protected boolean mActivityIsRunning = false;

    @Override
    protected void onResume() {
        super.onResume();
        mActivityIsRunning = true;
    }

    @Override
    protected void onPause() {
        mActivityIsRunning = false;
        super.onPause();
    }

    protected void handleActionBarBackground() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_blue, getTheme())));
        }
    }
}
