/*
 * Shows a bottom-docked dialog whose title, message and two button labels come from a Builder and
 * reach the layout through data binding. The Builder fills its own ObservableField instances and
 * listeners, and build hands those same objects to the private constructor. On first show,
 * onCreate inflates the binding and passes the dialog itself as its view model, so the layout
 * reads the fields and calls the three click methods. Each show then pins the window to the bottom
 * at full width.
 */
package com.obtazo.common.viewcontrols;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import androidx.databinding.ObservableField;

import com.obtazo.common.R;
import com.obtazo.common.databinding.CommonCustomDialogBinding;

public class CustomDialog extends Dialog {

    private Context mContext;

    public ObservableField<String> mTitle;

    public ObservableField<String> mMessage;

    public ObservableField<String> mPositive;

    public ObservableField<String> mNegative;

    private onCancelClickListener cancelClickListener;

    private onContinueClickListener continueClickListener;

    private CustomDialog(Builder builder) {
        // The dialog style is fixed here, so every dialog from this Builder uses it. The context
        // comes only from Builder.setContext, which must be called before build.
        super(builder.mContext, R.style.common_DialogStyle);
        this.mContext = builder.mContext;
        // The field objects are shared with the Builder, not copied, so a later setTitle or
        // setMessage on the same Builder also updates a dialog that is already built.
        this.mTitle = builder.mTitle;
        this.mMessage = builder.mMessage;
        this.mPositive = builder.mPositive;
        this.mNegative = builder.mNegative;
        this.cancelClickListener = builder.cancelClickListener;
        this.continueClickListener = builder.continueClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is inflated here instead of in the constructor, so the binding exists only
        // once the dialog is first created by show.
        initView();
    }

    @Override
    public void show() {
        super.show();
        // This runs after super.show and on every show, so each display re-docks the window at the
        // bottom with full width and content height.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initView() {
        CommonCustomDialogBinding dataBinding = CommonCustomDialogBinding.inflate(LayoutInflater.from(mContext));
        setContentView(dataBinding.getRoot());
        // Passing this as the view model lets the layout bind to the public ObservableField
        // members and the click methods below.
        dataBinding.setViewModel(this);
    }

    public void onCancelClick() {
        // With no cancel listener set, the tap does nothing and the dialog stays open; the
        // listener runs before dismiss.
        if (cancelClickListener != null) {
            cancelClickListener.onCancelClick();
            dismiss();
        }
    }

    public void onContinueClick() {
        // Same rule as cancel: without a continue listener the dialog is not dismissed.
        if (continueClickListener != null) {
            continueClickListener.onContinueClick();
            dismiss();
        }
    }

    public void onCloseClick() {
        dismiss();
    }

    public static class Builder {
        private Context mContext;

        private ObservableField<String> mTitle = new ObservableField<>();

        private ObservableField<String> mMessage = new ObservableField<>();

        private ObservableField<String> mPositive = new ObservableField<>();

        private ObservableField<String> mNegative = new ObservableField<>();

        private onCancelClickListener cancelClickListener;

        private onContinueClickListener continueClickListener;

        public Builder setContext(Context context) {
            this.mContext = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle.set(title);
            return this;
        }

        public Builder setMessage(String message) {
            this.mMessage.set(message);
            return this;
        }

        /**
         * The button text and its listener are set together, so the listener always belongs to the
         * label given here.
         */
        public Builder setPositive(String continueStr, onContinueClickListener continueClickListener) {
            this.mPositive.set(continueStr);
            this.continueClickListener = continueClickListener;
            return this;
        }

        public Builder setNegative(String cancelStr, onCancelClickListener cancelClickListener) {
            this.mNegative.set(cancelStr);
            this.cancelClickListener = cancelClickListener;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }

    public interface onContinueClickListener {
        void onContinueClick();
    }

    public interface onCancelClickListener {
        void onCancelClick();
    }
}
