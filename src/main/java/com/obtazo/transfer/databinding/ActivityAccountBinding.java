/*
 * Data binding base class for the activity_account layout. It exposes six ToggleItem views as
 * public fields and offers static inflate and bind factories. The factories hand the layout id to
 * ViewDataBinding, which creates the concrete binding. The overloads that are not deprecated pass
 * the default binding component.
 */
package com.obtazo.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;
import com.obtazo.transfer.viewcontrols.ToggleItem;

public abstract class ActivityAccountBinding extends ViewDataBinding {
  @NonNull
  public final ToggleItem toggleAccount;

  @NonNull
  public final ToggleItem toggleChangePassword;

  @NonNull
  public final ToggleItem toggleDeleteAccount;

  @NonNull
  public final ToggleItem toggleEmail;

  @NonNull
  public final ToggleItem toggleSignOut;

  @NonNull
  public final ToggleItem toggleStatus;

  /**
   * Receives views the concrete subclass has already looked up. _localFieldCount is the number of
   * observables the subclass watches.
   */
  protected ActivityAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ToggleItem toggleAccount, ToggleItem toggleChangePassword, ToggleItem toggleDeleteAccount,
      ToggleItem toggleEmail, ToggleItem toggleSignOut, ToggleItem toggleStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toggleAccount = toggleAccount;
    this.toggleChangePassword = toggleChangePassword;
    this.toggleDeleteAccount = toggleDeleteAccount;
    this.toggleEmail = toggleEmail;
    this.toggleSignOut = toggleSignOut;
    this.toggleStatus = toggleStatus;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument overload, using the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated root is added to root.
    return ViewDataBinding.<ActivityAccountBinding>inflateInternal(inflater, R.layout.activity_account, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and does not attach, so the caller must add getRoot() to a
    // container.
    return ViewDataBinding.<ActivityAccountBinding>inflateInternal(inflater, R.layout.activity_account, null, false, component);
  }

  public static ActivityAccountBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAccountBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_account layout.
    return (ActivityAccountBinding)bind(component, view, R.layout.activity_account);
  }
}
