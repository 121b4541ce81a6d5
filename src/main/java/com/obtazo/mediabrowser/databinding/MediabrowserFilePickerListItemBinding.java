/*
 * A view binding for the file picker list item layout: it inflates that layout, finds its eleven
 * named child views and keeps them in public final fields so callers avoid repeated lookups. Both
 * inflate overloads end in bind, which either returns a fully populated binding or throws, so a
 * binding never holds a null child.
 */
package com.obtazo.mediabrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtazo.common.viewcontrols.GlideImageView;
import com.obtazo.mediabrowser.R;

public final class MediabrowserFilePickerListItemBinding implements ViewBinding {
  /**
   * The inflated layout's root, returned by getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds one child found by bind under the matching layout id, for
   * example tvName from R.id.tv_name; all are set once in the constructor.
   */
  @NonNull
  public final ImageButton btnDetails;

  @NonNull
  public final CheckBox cbChecked;

  @NonNull
  public final FrameLayout checkboxContainer;

  @NonNull
  public final GlideImageView ivThumbnail;

  /**
   * Typed as a plain View, so callers get only View methods on it without casting.
   */
  @NonNull
  public final View layoutEventArea;

  @NonNull
  public final FrameLayout thumbnailContainer;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView txtGroupTitle;

  @NonNull
  public final ImageView videoIndicator;

  private MediabrowserFilePickerListItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnDetails, @NonNull CheckBox cbChecked,
      @NonNull FrameLayout checkboxContainer, @NonNull GlideImageView ivThumbnail,
      @NonNull View layoutEventArea, @NonNull FrameLayout thumbnailContainer, @NonNull TextView tvName,
      @NonNull TextView tvSize, @NonNull TextView tvTime, @NonNull TextView txtGroupTitle,
      @NonNull ImageView videoIndicator) {
    this.rootView = rootView;
    this.btnDetails = btnDetails;
    this.cbChecked = cbChecked;
    this.checkboxContainer = checkboxContainer;
    this.ivThumbnail = ivThumbnail;
    this.layoutEventArea = layoutEventArea;
    this.thumbnailContainer = thumbnailContainer;
    this.tvName = tvName;
    this.tvSize = tvSize;
    this.tvTime = tvTime;
    this.txtGroupTitle = txtGroupTitle;
    this.videoIndicator = videoIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static MediabrowserFilePickerListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediabrowserFilePickerListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build layout params from
    // it; attaching is done separately below so that bind always receives the item's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.mediabrowser_file_picker_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediabrowserFilePickerListItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its id.
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still names the view that was
      // not found.
      id = R.id.btnDetails;
      ImageButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.cb_checked;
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

      id = R.id.layoutEventArea;
      View layoutEventArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutEventArea == null) {
        break missingId;
      }

      id = R.id.thumbnail_container;
      FrameLayout thumbnailContainer = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailContainer == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.txtGroupTitle;
      TextView txtGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGroupTitle == null) {
        break missingId;
      }

      id = R.id.video_indicator;
      ImageView videoIndicator = ViewBindings.findChildViewById(rootView, id);
      if (videoIndicator == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, matching the return type of getRoot.
      return new MediabrowserFilePickerListItemBinding((LinearLayout) rootView, btnDetails,
          cbChecked, checkboxContainer, ivThumbnail, layoutEventArea, thumbnailContainer, tvName,
          tvSize, tvTime, txtGroupTitle, videoIndicator);
    }
    // Reached only through a break: for example, if every view up to tv_name is found but tv_size
    // is missing, id holds R.id.tv_size and its full resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
