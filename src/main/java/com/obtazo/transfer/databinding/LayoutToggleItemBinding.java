/*
 * Binds the layout_toggle_item layout, a LinearLayout row with a title icon, title, subtitle,
 * hint, a right-hand container, a switch, a button and an arrow image. The inflate methods build
 * the row and pass it to bind. bind resolves all eight children by ID in a fixed order and builds
 * the holder only when every one is present, otherwise it throws a NullPointerException naming the
 * first missing ID.
 */
package com.obtazo.transfer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtazo.transfer.R;

/**
 * Holds direct references to the row's views, so callers use the fields instead of repeated ID
 * lookups.
 */
public final class LayoutToggleItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRight;

  @NonNull
  public final ImageView imgDirectArrow;

  @NonNull
  public final ImageView imgTitleIcon;

  @NonNull
  public final LinearLayout rightContainer;

  @NonNull
  public final SwitchCompat switchEnable;

  @NonNull
  public final TextView txtHint;

  @NonNull
  public final TextView txtSubTitle;

  @NonNull
  public final TextView txtTitle;

  /**
   * Every argument is stored unchanged. Only bind calls this constructor, after it has checked
   * each view for null.
   */
  private LayoutToggleItemBinding(@NonNull LinearLayout rootView, @NonNull Button btnRight,
      @NonNull ImageView imgDirectArrow, @NonNull ImageView imgTitleIcon,
      @NonNull LinearLayout rightContainer, @NonNull SwitchCompat switchEnable,
      @NonNull TextView txtHint, @NonNull TextView txtSubTitle, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnRight = btnRight;
    this.imgDirectArrow = imgDirectArrow;
    this.imgTitleIcon = imgTitleIcon;
    this.rightContainer = rightContainer;
    this.switchEnable = switchEnable;
    this.txtHint = txtHint;
    this.txtSubTitle = txtSubTitle;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutToggleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToggleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created without being attached, then added to parent only on request, which
    // requires a non-null parent in that case.
    View root = inflater.inflate(R.layout.layout_toggle_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutToggleItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order of the constructor's parameters, and the first one that fails ends
    // the block. Example: with btn_right and imgDirectArrow present but imgTitleIcon absent, the
    // exception names R.id.imgTitleIcon.
    missingId: {
      // The IDs btn_right and right_container are stored in the camelCase fields btnRight and
      // rightContainer.
      id = R.id.btn_right;
      Button btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.imgDirectArrow;
      ImageView imgDirectArrow = ViewBindings.findChildViewById(rootView, id);
      if (imgDirectArrow == null) {
        break missingId;
      }

      id = R.id.imgTitleIcon;
      ImageView imgTitleIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgTitleIcon == null) {
        break missingId;
      }

      id = R.id.right_container;
      LinearLayout rightContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightContainer == null) {
        break missingId;
      }

      id = R.id.switchEnable;
      // The view found under this ID must be a SwitchCompat, the type of the local variable.
      SwitchCompat switchEnable = ViewBindings.findChildViewById(rootView, id);
      if (switchEnable == null) {
        break missingId;
      }

      id = R.id.txtHint;
      TextView txtHint = ViewBindings.findChildViewById(rootView, id);
      if (txtHint == null) {
        break missingId;
      }

      id = R.id.txtSubTitle;
      TextView txtSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSubTitle == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root cast requires the passed view to be a LinearLayout.
      return new LayoutToggleItemBinding((LinearLayout) rootView, btnRight, imgDirectArrow,
          imgTitleIcon, rightContainer, switchEnable, txtHint, txtSubTitle, txtTitle);
    }
    // The full resource name of the failed ID goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
