/*
 * Declares the binding type for the settings layout: nine ToggleItem rows and one in-app-purchase
 * TextView, exposed as public final fields. A concrete subclass supplies those views from its
 * mapped view array. The static inflate methods build the views of R.layout.activity_setting, and
 * the bind methods attach to an already inflated tree. Each form exists with or without an
 * explicit binding component.
 */
package com.obtazo.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;
import com.obtazo.transfer.viewcontrols.ToggleItem;

public abstract class ActivitySettingBinding extends ViewDataBinding {
    @NonNull
    public final ToggleItem toggleAccount;

    @NonNull
    public final ToggleItem toggleConnectTo;

    @NonNull
    public final ToggleItem toggleExploreNeroProducts;

    @NonNull
    public final ToggleItem toggleFeedback;

    @NonNull
    public final ToggleItem toggleInfo;

    @NonNull
    public final ToggleItem toggleReceivedList;

    @NonNull
    public final ToggleItem toggleRemoveAdv;

    @NonNull
    public final ToggleItem toggleSignIn;

    @NonNull
    public final ToggleItem toggleStatus;

    @NonNull
    public final TextView txtInAppPurchase;

    /**
     * _localFieldCount is the number of observable slots, passed straight to ViewDataBinding. Each
     * view argument is stored in the field of the same name.
     */
    protected ActivitySettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ToggleItem toggleAccount, ToggleItem toggleConnectTo, ToggleItem toggleExploreNeroProducts,
            ToggleItem toggleFeedback, ToggleItem toggleInfo, ToggleItem toggleReceivedList,
            ToggleItem toggleRemoveAdv, ToggleItem toggleSignIn, ToggleItem toggleStatus,
            TextView txtInAppPurchase) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toggleAccount = toggleAccount;
        this.toggleConnectTo = toggleConnectTo;
        this.toggleExploreNeroProducts = toggleExploreNeroProducts;
        this.toggleFeedback = toggleFeedback;
        this.toggleInfo = toggleInfo;
        this.toggleReceivedList = toggleReceivedList;
        this.toggleRemoveAdv = toggleRemoveAdv;
        this.toggleSignIn = toggleSignIn;
        this.toggleStatus = toggleStatus;
        this.txtInAppPurchase = txtInAppPurchase;
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to DataBindingUtil's default component. The same is done by inflate(inflater)
        // and bind(view).
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.activity_setting under root and returns the binding
        // for it. attachToRoot decides whether the new views are added to root.
        return ViewDataBinding.<ActivitySettingBinding>inflateInternal(inflater, R.layout.activity_setting, root, attachToRoot, component);
    }

    @NonNull
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null root and no attach, the tree is built without a parent.
        return ViewDataBinding.<ActivitySettingBinding>inflateInternal(inflater, R.layout.activity_setting, null, false, component);
    }

    public static ActivitySettingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivitySettingBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of an activity_setting layout, because the result is cast to
        // this type.
        return (ActivitySettingBinding)bind(component, view, R.layout.activity_setting);
    }
}
