/*
 * Gives typed access to the media details screen's views: an image preview and its container, a
 * video preview container and its VideoView, a path TextView and a wait view. The binding holds no
 * bound variables. Its static factories either inflate the details layout or wrap a view already
 * inflated from it, and they return the concrete binding created for that layout.
 */
package com.obtazo.mediabrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obtazo.common.viewcontrols.GlideImageView;
import com.obtazo.mediabrowser.R;

public abstract class MediabrowserActivityMediaDetailsBinding extends ViewDataBinding {
  @NonNull
  public final GlideImageView imgPreview;

  @NonNull
  public final RelativeLayout layoutImgPreview;

  @NonNull
  public final RelativeLayout layoutVideoPreview;

  @NonNull
  public final TextView txtPath;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final View waitView;

  /**
   * The views arrive already located by the concrete binding. _localFieldCount is the number of
   * observable fields it will watch.
   */
  protected MediabrowserActivityMediaDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, GlideImageView imgPreview, RelativeLayout layoutImgPreview,
      RelativeLayout layoutVideoPreview, TextView txtPath, VideoView videoView, View waitView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgPreview = imgPreview;
    this.layoutImgPreview = layoutImgPreview;
    this.layoutVideoPreview = layoutVideoPreview;
    this.txtPath = txtPath;
    this.videoView = videoView;
    this.waitView = waitView;
  }

  @NonNull
  public static MediabrowserActivityMediaDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default binding component, so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityMediaDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the details layout under root. When attachToRoot is true, the new
    // view is added to root before the binding is returned.
    return ViewDataBinding.<MediabrowserActivityMediaDetailsBinding>inflateInternal(inflater, R.layout.mediabrowser_activity_media_details, root, attachToRoot, component);
  }

  @NonNull
  public static MediabrowserActivityMediaDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityMediaDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and no attachment. The root view's layout parameters are not
    // resolved against any parent, and the caller must attach it.
    return ViewDataBinding.<MediabrowserActivityMediaDetailsBinding>inflateInternal(inflater, R.layout.mediabrowser_activity_media_details, null, false, component);
  }

  @NonNull
  public static MediabrowserActivityMediaDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MediabrowserActivityMediaDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast succeeds only for a view inflated from the details layout.
    return (MediabrowserActivityMediaDetailsBinding)bind(component, view, R.layout.mediabrowser_activity_media_details);
  }
}
