/*
 * Gives typed access to the file picker screen's views and keeps an AbstractFilePickerFragment as
 * the binding's one bound variable. The static inflate and bind factories find the layout
 * resource, and the concrete binding does the rest of the work. That concrete binding supplies
 * setViewmodel and the rebinding logic, and it passes in views it has already located through the
 * protected constructor. Until setViewmodel is called, getViewmodel returns null.
 */
package com.obtazo.mediabrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.mediabrowser.R;
import com.obtazo.mediabrowser.fragment.AbstractFilePickerFragment;

public abstract class MediabrowserActivityFilePickerBinding extends ViewDataBinding {
  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final View waitView;

  /**
   * The bound fragment. Only the subclass's setViewmodel assigns it, so it stays null until that
   * is called.
   */
  @Bindable
  protected AbstractFilePickerFragment mViewmodel;

  /**
   * The views arrive already located by the subclass. _localFieldCount tells the base class how
   * many observable fields the subclass will register listeners on.
   */
  protected MediabrowserActivityFilePickerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView emptyView, ProgressBar progressBar, LinearLayout progressView,
      RecyclerView recyclerView, View waitView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyView = emptyView;
    this.progressBar = progressBar;
    this.progressView = progressView;
    this.recyclerView = recyclerView;
    this.waitView = waitView;
  }

  public abstract void setViewmodel(@Nullable AbstractFilePickerFragment viewmodel);

  @Nullable
  public AbstractFilePickerFragment getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static MediabrowserActivityFilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default binding component, so callers with no custom component can use
    // this overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityFilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the picker layout under root and returns the binding created for
    // it. When attachToRoot is true, the inflated view is also added to root.
    return ViewDataBinding.<MediabrowserActivityFilePickerBinding>inflateInternal(inflater, R.layout.mediabrowser_activity_file_picker, root, attachToRoot, component);
  }

  @NonNull
  public static MediabrowserActivityFilePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityFilePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment. The caller must add the returned root view to a
    // hierarchy itself.
    return ViewDataBinding.<MediabrowserActivityFilePickerBinding>inflateInternal(inflater, R.layout.mediabrowser_activity_file_picker, null, false, component);
  }

  @NonNull
  public static MediabrowserActivityFilePickerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityFilePickerBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Wraps a view that already exists instead of inflating one. The cast holds only if the view
    // was inflated from the picker layout.
    return (MediabrowserActivityFilePickerBinding)bind(component, view, R.layout.mediabrowser_activity_file_picker);
  }
}
