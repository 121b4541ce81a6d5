/*
 * Declares the data binding for the receive screen, holding a bindable ReceiveViewModel whose
 * setter a subclass supplies. The inflate overloads without a component fall back to
 * DataBindingUtil's default component and delegate to the deprecated overloads. Those inflate
 * activity_receive through inflateInternal, and bind wraps an existing view in the same way.
 */
package com.obtazo.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.viewmodel.ReceiveViewModel;

public abstract class ActivityReceiveBinding extends ViewDataBinding {
  @Bindable
  protected ReceiveViewModel mViewModel;

  /**
   * _localFieldCount is how many observable slots the subclass tracks.
   */
  protected ActivityReceiveBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  public abstract void setViewModel(@Nullable ReceiveViewModel ViewModel);

  @Nullable
  public ReceiveViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same as the four-argument overload, using the default component.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ActivityReceiveBinding>inflateInternal(inflater, R.layout.activity_receive, parent, attachToParent, component);
  }

  @NonNull
  public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and never attached.
    return ViewDataBinding.<ActivityReceiveBinding>inflateInternal(inflater, R.layout.activity_receive, null, false, component);
  }

  @NonNull
  public static ActivityReceiveBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityReceiveBinding bind(@NonNull View view, @Nullable Object component) {
    // Delegates to the base class lookup for the activity_receive layout id and casts the result
    // to this type.
    return (ActivityReceiveBinding)bind(component, view, R.layout.activity_receive);
  }
}
