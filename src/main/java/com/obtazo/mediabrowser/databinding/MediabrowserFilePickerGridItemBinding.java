/*
 * Binds one cell of the file picker grid: a checkbox and its container, a thumbnail image,
 * duration and name labels, and a video indicator, all under a LinearLayout root. inflate always
 * creates the cell without attaching it, adds it to the parent only on request, and then hands the
 * root to bind. bind looks up all six views by id and builds the binding only if each one is
 * found. Otherwise it throws a NullPointerException naming the first id that is missing.
 */
package com.obtazo.mediabrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtazo.common.viewcontrols.GlideImageView;
import com.obtazo.mediabrowser.R;

public final class MediabrowserFilePickerGridItemBinding implements ViewBinding {
  /**
   * The cell's top-level view, returned by getRoot; callers reach the children through the public
   * fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbChecked;

  @NonNull
  public final FrameLayout checkboxContainer;

  @NonNull
  public final GlideImageView ivThumbnail;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final RelativeLayout videoIndicator;

  private MediabrowserFilePickerGridItemBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cbChecked, @NonNull FrameLayout checkboxContainer,
      @NonNull GlideImageView ivThumbnail, @NonNull TextView tvDuration, @NonNull TextView tvName,
      @NonNull RelativeLayout videoIndicator) {
    this.rootView = rootView;
    this.cbChecked = cbChecked;
    this.checkboxContainer = checkboxContainer;
    this.ivThumbnail = ivThumbnail;
    this.tvDuration = tvDuration;
    this.tvName = tvName;
    this.videoIndicator = videoIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediabrowserFilePickerGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment. The adapter or caller decides where the cell goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediabrowserFilePickerGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when a parent is given, so bind always gets the cell root
    // rather than the parent. The parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.mediabrowser_file_picker_grid_item, parent, false);
    if (attachToParent) {
      // Adds the cell to parent only on request. A null parent with attachToParent true throws
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediabrowserFilePickerGridItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception.
    int id;
    // Lookups run in a fixed order, and each sets id first. If several views are missing, only the
    // first in this order (the checkbox) is reported.
    missingId: {
      id = R.id.cb_checked;
      // findChildViewById searches rootView's descendants for the id and returns null when nothing
      // matches, which triggers the break.
      CheckBox cbChecked = ViewBindings.findChildViewById(rootView, id);
      if (cbChecked == null) {
        break missingId;
      }

      id = R.id.checkbox_container;
      FrameLayout checkboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (checkboxContainer == null) {
        break missingId;
      }

      id = R.id.iv_thumbnail;
      GlideImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.video_indicator;
      RelativeLayout videoIndicator = ViewBindings.findChildViewById(rootView, id);
      if (videoIndicator == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. Casting the root to LinearLayout throws
      // ClassCastException if the layout's root is another type.
      return new MediabrowserFilePickerGridItemBinding((LinearLayout) rootView, cbChecked,
          checkboxContainer, ivThumbnail, tvDuration, tvName, videoIndicator);
    }
    // Converts the failing numeric id into its resource name so the exception message identifies
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
