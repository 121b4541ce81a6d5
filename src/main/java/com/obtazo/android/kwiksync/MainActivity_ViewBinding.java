/*
 * Looks up the main activity's list, toggle, progress bar, text and image views and stores them in
 * the activity's fields. It also routes list item clicks to onServerClick and toggle changes to
 * onToggleChecked. The two views that receive listeners are kept here, so unbind can clear their
 * fields and detach those listeners. Any required view missing from the layout makes the
 * constructor throw.
 */
package com.obtazo.android.kwiksync;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obtazo.android.kwiksync.uikit.SlidingToggleButton;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Holds the server list view so unbind can detach its item-click listener.
   */
  private View view7f080116;

  /**
   * Holds the toggle button so unbind can detach its checked-change listener.
   */
  private View view7f080084;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout, naming the field and method
    // in its message.
    view = Utils.findRequiredView(source, R.id.lv_server_list, "field 'mLvServerList' and method 'onServerClick'");
    // castView throws when the view found is not a ListView.
    target.mLvServerList = Utils.castView(view, R.id.lv_server_list, "field 'mLvServerList'", ListView.class);
    view7f080116 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the row position is passed on; the clicked view and row id are dropped.
        target.onServerClick(p2);
      }
    });
    target.mToggleOff = Utils.findRequiredViewAsType(source, R.id.toggle_off, "field 'mToggleOff'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_toggle, "field 'mBtnToggle' and method 'onToggleChecked'");
    target.mBtnToggle = Utils.castView(view, R.id.btn_toggle, "field 'mBtnToggle'", SlidingToggleButton.class);
    view7f080084 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked state is not passed; onToggleChecked has to read the toggle itself.
        target.onToggleChecked();
      }
    });
    target.mToggleOn = Utils.findRequiredViewAsType(source, R.id.toggle_on, "field 'mToggleOn'", TextView.class);
    target.mPbSearchServer = Utils.findRequiredViewAsType(source, R.id.pb_searchServer, "field 'mPbSearchServer'", ProgressBar.class);
    target.mServerPrompt = Utils.findRequiredViewAsType(source, R.id.tv_main_activity_prompt3, "field 'mServerPrompt'", TextView.class);
    target.mDriveSpanImageView = Utils.findRequiredViewAsType(source, R.id.imageView_DriveSpan, "field 'mDriveSpanImageView'", ImageView.class);
    target.mMediaHomeImageView = Utils.findRequiredViewAsType(source, R.id.imageView_MediaHome, "field 'mMediaHomeImageView'", ImageView.class);
    target.mConnectStatusTextview = Utils.findRequiredViewAsType(source, R.id.textView_connect_status, "field 'mConnectStatusTextview'", TextView.class);
    // The advertisement container is bound as a FrameLayout, so the layout's view with this id
    // must be one.
    target.mAdvContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mAdvContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before this.target is cleared, so the field-clearing steps
    // below can still reach the activity.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvServerList = null;
    target.mToggleOff = null;
    target.mBtnToggle = null;
    target.mToggleOn = null;
    target.mPbSearchServer = null;
    target.mServerPrompt = null;
    target.mDriveSpanImageView = null;
    target.mMediaHomeImageView = null;
    target.mConnectStatusTextview = null;
    target.mAdvContainer = null;

    ((AdapterView<?>) view7f080116).setOnItemClickListener(null);
    view7f080116 = null;
    ((CompoundButton) view7f080084).setOnCheckedChangeListener(null);
    view7f080084 = null;
  }
}
