/*
 * Fragment-scoped view model for the radar screen that keeps the pager's device adapter.
 * onAnimatorClick only writes a debug log, and onDiscoverClick does nothing.
 */
package com.obtazo.discover.fragment.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.discover.fragment.RadarFragment;

public class RadarVM extends ViewModel {

    private Context mApplicationContext;
    private RadarFragment.DevicesAdapter mAdapter;

    /**
     * The raw parameter accepts any adapter, but the cast throws ClassCastException for anything
     * other than RadarFragment.DevicesAdapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = (RadarFragment.DevicesAdapter) adapter;
    }

    public void onDiscoverClick() {

    }

    public void onAnimatorClick() {
        Log.d("Time-xg", "view model");
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
