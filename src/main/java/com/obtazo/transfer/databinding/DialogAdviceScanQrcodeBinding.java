/*
 * Binds the dialog_advice_scan_qrcode layout: a LinearLayout root holding a close image, scan and
 * show buttons and a title. Both inflate methods build the layout and pass it to bind. bind looks
 * up each child by ID and returns an instance only when all four are found, otherwise it throws a
 * NullPointerException naming the first ID that is missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obtazo.transfer.R;

public final class DialogAdviceScanQrcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnShow;

  @NonNull
  public final TextView txtTitle;

  private DialogAdviceScanQrcodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClose,
      @NonNull Button btnScan, @NonNull Button btnShow, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnScan = btnScan;
    this.btnShow = btnShow;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdviceScanQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdviceScanQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the layout's own root is returned while the parent
    // still supplies its layout params. It is then added by hand, which needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_advice_scan_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdviceScanQrcodeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores id before searching, so after a break id holds the ID that failed. Example:
    // if btnClose is found but btnScan is not, id is R.id.btnScan when the block exits.
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnShow;
      Button btnShow = ViewBindings.findChildViewById(rootView, id);
      if (btnShow == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast requires that the root of the passed view be a LinearLayout.
      return new DialogAdviceScanQrcodeBinding((LinearLayout) rootView, btnClose, btnScan, btnShow,
          txtTitle);
    }
    // The full resource name of the missing ID goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
