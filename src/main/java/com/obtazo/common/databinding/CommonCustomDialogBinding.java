/*
 * Gives typed access to the title, message, continue and cancel views of the common_custom_dialog
 * layout and holds the CustomDialog model bound to it. The static inflate and bind methods create
 * or attach an instance through ViewDataBinding, while a subclass supplies setViewModel, the view
 * updates and the click handling.
 */
package com.obtazo.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.common.R;
import com.obtazo.common.viewcontrols.CustomDialog;

public abstract class CommonCustomDialogBinding extends ViewDataBinding {
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextView messageTxt;

  @NonNull
  public final TextView titleTxt;

  @Bindable
  protected CustomDialog mViewModel;

  /**
   * The subclass locates these four views before calling; _localFieldCount tells the base class
   * how many observable slots to track.
   */
  protected CommonCustomDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button cancelButton, Button continueButton, TextView messageTxt, TextView titleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.continueButton = continueButton;
    this.messageTxt = messageTxt;
    this.titleTxt = titleTxt;
  }

  public abstract void setViewModel(@Nullable CustomDialog viewModel);

  @Nullable
  public CustomDialog getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static CommonCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; with attachToRoot true the dialog layout is added to
    // root as its child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CommonCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CommonCustomDialogBinding>inflateInternal(inflater, R.layout.common_custom_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static CommonCustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place the returned root view,
    // for example as a dialog's content.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CommonCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CommonCustomDialogBinding>inflateInternal(inflater, R.layout.common_custom_dialog, null, false, component);
  }

  public static CommonCustomDialogBinding bind(@NonNull View view) {
    // Expects a view already inflated from common_custom_dialog; the cast in the two-argument form
    // assumes that layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CommonCustomDialogBinding bind(@NonNull View view, @Nullable Object component) {
    return (CommonCustomDialogBinding)bind(component, view, R.layout.common_custom_dialog);
  }
}
