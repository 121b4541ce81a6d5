/*
 * Gives typed access to the three views of the common_custom_btton layout and holds the
 * CustomButton model bound to it. The static inflate and bind methods create or attach an instance
 * through ViewDataBinding, while a subclass supplies setViewModel and the work of pushing model
 * values into the views.
 */
package com.obtazo.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.common.R;
import com.obtazo.common.viewcontrols.CustomButton;

public abstract class CommonCustomBttonBinding extends ViewDataBinding {
  @NonNull
  public final TextView belowText;

  @NonNull
  public final RelativeLayout buttonLayout;

  @NonNull
  public final TextView topText;

  @Bindable
  protected CustomButton mViewModel;

  /**
   * The subclass locates these views before calling; _localFieldCount tells the base class how
   * many observable slots to track for change listeners.
   */
  protected CommonCustomBttonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView belowText, RelativeLayout buttonLayout, TextView topText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.belowText = belowText;
    this.buttonLayout = buttonLayout;
    this.topText = topText;
  }

  public abstract void setViewModel(@Nullable CustomButton viewModel);

  @Nullable
  public CustomButton getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static CommonCustomBttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; with attachToRoot true the inflated layout is added to
    // root as its child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CommonCustomBttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CommonCustomBttonBinding>inflateInternal(inflater, R.layout.common_custom_btton, root, attachToRoot, component);
  }

  @NonNull
  public static CommonCustomBttonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place the returned root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CommonCustomBttonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CommonCustomBttonBinding>inflateInternal(inflater, R.layout.common_custom_btton, null, false, component);
  }

  public static CommonCustomBttonBinding bind(@NonNull View view) {
    // Expects a view already inflated from common_custom_btton; the cast in the two-argument form
    // assumes that layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CommonCustomBttonBinding bind(@NonNull View view, @Nullable Object component) {
    return (CommonCustomBttonBinding)bind(component, view, R.layout.common_custom_btton);
  }
}
