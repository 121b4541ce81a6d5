/*
 * Data binding base class for the activity_main layout. It exposes eleven views, including a
 * RadarView, a ViewPager2 and a toolbar, plus a bindable MainViewModel variable. The concrete
 * subclass implements setViewModel, and getViewModel returns the stored field. Static inflate and
 * bind factories pass the layout id to ViewDataBinding.
 */
package com.obtazo.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.discover.view.RadarView;
import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.viewmodel.MainViewModel;

public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final Button btnPCMac;

  @NonNull
  public final TextView deviceNum;

  @NonNull
  public final ViewPager2 devicesViewPage;

  @NonNull
  public final ImageView imgMoreInfo;

  @NonNull
  public final ImageView imgReceivedList;

  @NonNull
  public final RelativeLayout layoutAtBottom;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final RadarView radarView;

  @NonNull
  public final LinearLayout searchPromptLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View waitView;

  @Bindable
  protected MainViewModel mViewModel;

  /**
   * Views arrive already looked up by the subclass. _localFieldCount is the number of observables
   * it watches.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnPCMac, TextView deviceNum, ViewPager2 devicesViewPage, ImageView imgMoreInfo,
      ImageView imgReceivedList, RelativeLayout layoutAtBottom, LinearLayout mainLayout,
      RadarView radarView, LinearLayout searchPromptLayout, Toolbar toolbar, View waitView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnPCMac = btnPCMac;
    this.deviceNum = deviceNum;
    this.devicesViewPage = devicesViewPage;
    this.imgMoreInfo = imgMoreInfo;
    this.imgReceivedList = imgReceivedList;
    this.layoutAtBottom = layoutAtBottom;
    this.mainLayout = mainLayout;
    this.radarView = radarView;
    this.searchPromptLayout = searchPromptLayout;
    this.toolbar = toolbar;
    this.waitView = waitView;
  }

  /**
   * The signature accepts null.
   */
  public abstract void setViewModel(@Nullable MainViewModel viewModel);

  @Nullable
  public MainViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component; attachToRoot decides whether the root is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached; the caller must place getRoot().
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  public static ActivityMainBinding bind(@NonNull View view) {
    // Uses the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated activity_main layout.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
