package com.obtazo.uicommon.adapter;

import android.content.Context;

import com.obtazo.commonandroid.R;

/**
 * The explore-products rows for tablets: the same entries in a wider row.
 */
public class NeroProductsTabletAdapter extends NeroProductsAdapter {
    public NeroProductsTabletAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.uicommon_item_product_tablet;
    }
}
