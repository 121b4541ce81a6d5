/*
 * Compound view that inflates its data-binding layout into itself and exposes setters for the
 * transfer screen's bindings. The Observable arguments are read once per call, not observed, so a
 * new value shows only when the setter runs again; the static setters take the view as first
 * argument and write straight to the bound widgets.
 */
package com.obtazo.discover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableFloat;

import com.obtazo.discover.R;
import com.obtazo.discover.databinding.DiscoverViewTransferBinding;

/**
 * Progress of one transfer between this device and another: both names, a line above them, the
 * progress ring in percent, the speed, the "(n/m)" file count and a cancel button. The screens'
 * bindings feed it through the setters below.
 */
public class TransferView extends FrameLayout {

    public interface OnCancelSendClick {
        void onCancelSendClick();
    }

    private DiscoverViewTransferBinding mBinding;
    /**
     * Holds the rounded percent handed to the progress ring.
     */
    private final ObservableField<Integer> mPercent = new ObservableField<>(0);

    public TransferView(Context context) {
        this(context, null);
    }

    public TransferView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated layout as this FrameLayout's child.
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.discover_view_transfer, this, true);
    }

    public void setPercentage(ObservableFloat percentage) {
        // A null holder shows 0; 42.6 rounds to 43.
        mPercent.set(percentage == null ? 0 : Math.round(percentage.get()));
        mBinding.progressBar.setNoAnimationPercent(mPercent);
    }

    public void setSpeedText(ObservableField<String> speedText) {
        mBinding.txtSpeed.setText(speedText == null ? null : speedText.get());
    }

    public void setFileCountSpeedText(ObservableField<String> fileCountText) {
        mBinding.txtFileCount.setText(fileCountText == null ? null : fileCountText.get());
    }

    public static void setMyInfo(TransferView view, String myInfo) {
        view.mBinding.txtMyInfo.setText(myInfo);
    }

    public static void setOtherUserInfo(TransferView view, String otherInfo) {
        view.mBinding.txtOtherInfo.setText(otherInfo);
    }

    public static void setTopText(TransferView view, String topText) {
        view.mBinding.txtTopText.setText(topText);
    }

    public static void setTransferOnClick(TransferView view, final OnCancelSendClick onCancelSendClick) {
        // A null listener clears the click handler, so the button no longer calls back.
        view.mBinding.btnCancel.setOnClickListener(onCancelSendClick == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelSendClick.onCancelSendClick();
            }
        });
    }
}
