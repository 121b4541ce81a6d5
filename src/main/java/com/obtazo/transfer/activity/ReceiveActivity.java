/*
 * Receive screen: it inflates its layout with data binding, sets a fixed toolbar title and binds a
 * ReceiveViewModel to the layout. The activity closes itself as soon as the view model's
 * receive-end LiveData reports true; a false value keeps it open.
 */
package com.obtazo.transfer.activity;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.viewmodel.ReceiveViewModel;
import com.obtazo.transfer.databinding.ActivityReceiveBinding;

public class ReceiveActivity extends ToolbarActivity {

    private ActivityReceiveBinding mBinding;
    private ReceiveViewModel mViewModel;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.activity_receive, null, false);
        setToolbarTitle("Receive File");
        setContentLayout(mBinding.getRoot());

        // NewInstanceFactory builds the view model with its no-argument constructor, and
        // initViewModel is called before the model is bound to the layout.
        mViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(ReceiveViewModel.class);
        mViewModel.initViewModel(this);
        mBinding.setViewModel(mViewModel);

        mViewModel.getReceiveEnd().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean end) {
                if (end) {
                    finish();
                }
            }
        });

    }
}
