package com.obtazo.adv.external;

import android.view.View;

/**
 * A loaded banner or native ad, as a view the host may place.
 */
public interface ADView {
    void destroy();

    View getView();
}
