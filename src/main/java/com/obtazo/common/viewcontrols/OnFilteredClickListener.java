/*
 * Runs onFilteredClick for the first click and ignores further clicks on this listener for one
 * second. The flag belongs to the listener instance, so views that share one instance are
 * throttled together.
 */
package com.obtazo.common.viewcontrols;

import android.os.Handler;
import android.view.View;

/**
 * A Custom OnClickListener to filter fast actions.
 */

public abstract class OnFilteredClickListener implements View.OnClickListener {
    private boolean doublePressedOnce = false;

    @Override
    public void onClick(View v) {
        if (!doublePressedOnce) {
            doublePressedOnce = true;
            onFilteredClick(v);
            // The reset is posted on the Handler of the calling thread, which is the UI thread for
            // click events.
            new Handler().postDelayed(() -> doublePressedOnce = false, 1000);
        }
    }

    protected abstract void onFilteredClick(View v);
}
