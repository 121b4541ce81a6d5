/*
 * Locates the seven views of the media details layout for its base binding and does nothing more.
 * It declares no variables and watches no observable fields, so a rebind pass only clears the
 * dirty flags. The views are set up by whatever code holds the binding.
 */
package com.obtazo.mediabrowser.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.common.viewcontrols.GlideImageView;
import com.obtazo.mediabrowser.R;

public class MediabrowserActivityMediaDetailsBindingImpl extends MediabrowserActivityMediaDetailsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // The six id'd views land at array slots 1 to 6. Slot 0 holds the root FrameLayout.
    sViewsWithIds.put(R.id.waitView, 1);
    sViewsWithIds.put(R.id.txtPath, 2);
    sViewsWithIds.put(R.id.layoutImgPreview, 3);
    sViewsWithIds.put(R.id.imgPreview, 4);
    sViewsWithIds.put(R.id.layoutVideoPreview, 5);
    sViewsWithIds.put(R.id.videoView, 6);
  }
  // views
  @NonNull
  private final FrameLayout mboundView0;

  public MediabrowserActivityMediaDetailsBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 7 sizes the bindings array to hold the root at index 0 plus the six views found by id.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private MediabrowserActivityMediaDetailsBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // 0 observed fields, so onFieldChange is never reached through a registration.
    super(bindingComponent, root, 0
      , (GlideImageView) bindings[4]
      , (RelativeLayout) bindings[3]
      , (RelativeLayout) bindings[5]
      , (TextView) bindings[2]
      , (VideoView) bindings[6]
      , (View) bindings[1]
      );
    this.mboundView0 = (FrameLayout) bindings[0];
    // Clears the root's tag used to locate it; setRootTag then stores this binding on the root
    // view.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets a single bit so hasPendingBindings reports work until the next executeBindings
        // clears it.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Accepts any variable id and reports it as set, while storing nothing.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no registered fields, no change can request a rebind from here.
    return false;
  }

  @Override
  protected void executeBindings() {
    // Clears the pending state only. No view is touched in this pass.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
