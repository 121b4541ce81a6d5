/*
 * Keeps the visibility of three views in step with two observable Boolean fields of the bound
 * fragment, mIsLoading and mHasFile. Setting the fragment, or a change to either field, ORs bits
 * into mDirtyFlags and asks for a rebind. executeBindings then takes and clears those bits under
 * the lock and recomputes only the views those bits affect. progressView shows while loading.
 * recyclerView shows when there is a file and loading is done, and emptyView shows when there is
 * no file and loading is done.
 */
package com.obtazo.mediabrowser.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.mediabrowser.BR;
import com.obtazo.mediabrowser.R;
import com.obtazo.mediabrowser.fragment.AbstractFilePickerFragment;

public class MediabrowserActivityFilePickerBindingImpl extends MediabrowserActivityFilePickerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // mapBindings places the views found by these ids at array slots 4 and 5. The constructor
    // reads the other views from slots 0 to 3.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.waitView, 4);
    sViewsWithIds.put(R.id.progressBar, 5);
  }
  // views
  @NonNull
  private final FrameLayout mboundView0;

  public MediabrowserActivityFilePickerBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 6 is the size of the bindings array, covering indices 0 through 5.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private MediabrowserActivityFilePickerBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // 2 is the number of observed fields. Local field 0 is mIsLoading and 1 is mHasFile, the same
    // indices used by updateRegistration and onFieldChange.
    super(bindingComponent, root, 2
      , (TextView) bindings[2]
      , (ProgressBar) bindings[5]
      , (LinearLayout) bindings[3]
      , (RecyclerView) bindings[1]
      , (View) bindings[4]
      );
    // Clears the tags these views carried so they could be located, leaving the tags free once the
    // views are held in fields.
    this.emptyView.setTag(null);
    this.mboundView0 = (FrameLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.progressView.setTag(null);
    this.recyclerView.setTag(null);
    setRootTag(root);
    // Marks everything dirty so the first executeBindings pass sets all three visibilities even
    // before a fragment is set.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x8 (flag 3) is inside both masks tested later, 0xd and 0xf. Assigning it, rather than
        // ORing it in, still recomputes every view.
        mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Stays true while any bit is set, including the all-ones starting value before the
    // constructor calls invalidateAll.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only BR.viewmodel is accepted, and any other id returns false. A value that is not an
    // AbstractFilePickerFragment (or null) throws ClassCastException at the cast.
    if (BR.viewmodel == variableId) {
      setViewmodel((AbstractFilePickerFragment) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewmodel(@Nullable AbstractFilePickerFragment Viewmodel) {
    this.mViewmodel = Viewmodel;
    synchronized(this) {
      // 0x4 (flag 2) is inside both 0xd and 0xf. A new fragment therefore re-registers listeners
      // on its fields and refreshes all three views.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.viewmodel);
    // Schedules executeBindings instead of running it now, so several changes in a row are applied
    // in one pass.
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The localFieldId values match the indices passed to updateRegistration, 0 for mIsLoading and
    // 1 for mHasFile. Any other id is ignored.
    switch (localFieldId) {
      case 0 :
        return onChangeViewmodelMIsLoading((ObservableField<Boolean>) object, fieldId);
      case 1 :
        return onChangeViewmodelMHasFile((ObservableField<Boolean>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewmodelMIsLoading(ObservableField<Boolean> ViewmodelMIsLoading, int fieldId) {
    // Only a whole-field notification (BR._all) marks the flag. Returning true lets the base class
    // request a rebind, and other property ids return false.
    if (fieldId == BR._all) {
      synchronized(this) {
        // 0x1 falls inside both 0xd and 0xf. A loading change therefore updates progressView as
        // well as recyclerView and emptyView.
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeViewmodelMHasFile(ObservableField<Boolean> ViewmodelMHasFile, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        // 0x2 falls inside 0xf but not 0xd (0x1|0x4|0x8). A file change therefore updates
        // recyclerView and emptyView and leaves progressView alone.
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // The flags are copied and zeroed inside the lock. A change that arrives while views are being
    // set adds fresh bits for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    AbstractFilePickerFragment viewmodel = mViewmodel;
    ObservableField<Boolean> viewmodelMIsLoading1 = null;
    Boolean viewmodelMIsLoading2 = null;
    boolean viewmodelMIsLoading = false;
    int viewmodelMIsLoadingProgressViewViewVISIBLEViewGONE = 0;
    ObservableField<Boolean> viewmodelMHasFile1 = null;
    Boolean viewmodelMHasFile2 = null;
    boolean viewmodelMHasFile = false;
    boolean notViewmodelMHasFile = false;
    ObservableField<Boolean> viewmodelMIsLoading3 = null;
    boolean notViewmodelMIsLoading = false;
    boolean viewmodelMHasFileNotViewmodelMIsLoading = false;
    boolean notViewmodelMHasFileNotViewmodelMIsLoading = false;
    int viewmodelMHasFileRecyclerViewViewVISIBLEViewGONE = 0;
    int viewmodelMHasFileEmptyViewViewVISIBLEViewGONE = 0;

    // 0xf covers flags 0 through 3: the loading field, the file field, the fragment, and a full
    // invalidation.
    if ((dirtyFlags & 0xfL) != 0) {

            // 0xd is every cause that can change progressView: the loading field, a new fragment,
            // or invalidateAll.
            if ((dirtyFlags & 0xdL) != 0) {

                // With no fragment, the field stays null. updateRegistration then drops any
                // earlier listener, and safeUnbox later yields false.
                if (viewmodel != null) {
                    // read viewmodel.mIsLoading
                    viewmodelMIsLoading1 = viewmodel.mIsLoading;
                }
                // Moves the slot-0 listener onto the current fragment's mIsLoading, replacing
                // whatever field it watched before.
                updateRegistration(0, viewmodelMIsLoading1);


                if (viewmodelMIsLoading1 != null) {
                    // read viewmodel.mIsLoading.get()
                    viewmodelMIsLoading2 = viewmodelMIsLoading1.get();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get())
                viewmodelMIsLoading = ViewDataBinding.safeUnbox(viewmodelMIsLoading2);
            if((dirtyFlags & 0xdL) != 0) {
                if(viewmodelMIsLoading) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get()) ? View.VISIBLE : View.GONE
                viewmodelMIsLoadingProgressViewViewVISIBLEViewGONE = ((viewmodelMIsLoading) ? (View.VISIBLE) : (View.GONE));
            }

                // Runs on every pass under 0xf, so mHasFile is re-read even when only the loading
                // state changed.
                if (viewmodel != null) {
                    // read viewmodel.mHasFile
                    viewmodelMHasFile1 = viewmodel.mHasFile;
                }
                // Moves the slot-1 listener onto the current fragment's mHasFile.
                updateRegistration(1, viewmodelMHasFile1);


                if (viewmodelMHasFile1 != null) {
                    // read viewmodel.mHasFile.get()
                    viewmodelMHasFile2 = viewmodelMHasFile1.get();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get())
                viewmodelMHasFile = ViewDataBinding.safeUnbox(viewmodelMHasFile2);
            // Exactly one of 0x800 (has a file) or 0x400 (no file) is set here, and the next block
            // sets exactly one of 0x1000 or 0x2000.
            if((dirtyFlags & 0xfL) != 0) {
                if(viewmodelMHasFile) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }


                // read !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get())
                notViewmodelMHasFile = !viewmodelMHasFile;
            if((dirtyFlags & 0xfL) != 0) {
                if(notViewmodelMHasFile) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
        }

        // 0x2800 is 0x800|0x2000, one of which is always set once 0xf is dirty. mIsLoading is
        // therefore re-read here even on a file-only change, because both list visibilities depend
        // on it.
        if ((dirtyFlags & 0x2800L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.mIsLoading
                    viewmodelMIsLoading3 = viewmodel.mIsLoading;
                }
                // Registers slot 0 on the same mIsLoading field as above, so the listener is not
                // lost when only 0x2 triggered this pass.
                updateRegistration(0, viewmodelMIsLoading3);


                if (viewmodelMIsLoading3 != null) {
                    // read viewmodel.mIsLoading.get()
                    viewmodelMIsLoading2 = viewmodelMIsLoading3.get();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get())
                viewmodelMIsLoading = ViewDataBinding.safeUnbox(viewmodelMIsLoading2);
            if((dirtyFlags & 0xdL) != 0) {
                if(viewmodelMIsLoading) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


                // read !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get())
                notViewmodelMIsLoading = !viewmodelMIsLoading;
        }
        // Worked cases: hasFile true and loading false gives recyclerView VISIBLE and emptyView
        // GONE. hasFile false and loading false gives the opposite. Loading true gives GONE for
        // both.
        if ((dirtyFlags & 0xfL) != 0) {

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get()) ? !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get()) : false
                viewmodelMHasFileNotViewmodelMIsLoading = ((viewmodelMHasFile) ? (notViewmodelMIsLoading) : (false));
                // read !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get()) ? !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get()) : false
                notViewmodelMHasFileNotViewmodelMIsLoading = ((notViewmodelMHasFile) ? (notViewmodelMIsLoading) : (false));
            if((dirtyFlags & 0xfL) != 0) {
                if(viewmodelMHasFileNotViewmodelMIsLoading) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0xfL) != 0) {
                if(notViewmodelMHasFileNotViewmodelMIsLoading) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get()) ? !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get()) : false ? View.VISIBLE : View.GONE
                viewmodelMHasFileRecyclerViewViewVISIBLEViewGONE = viewmodelMHasFileNotViewmodelMIsLoading ? View.VISIBLE : View.GONE;
                // read !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mHasFile.get()) ? !androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.mIsLoading.get()) : false ? View.VISIBLE : View.GONE
                viewmodelMHasFileEmptyViewViewVISIBLEViewGONE = notViewmodelMHasFileNotViewmodelMIsLoading ? View.VISIBLE : View.GONE;
        }
        // recyclerView and emptyView are applied on every dirty pass. Their visibilities depend on
        // both fields, so any of flags 0 to 3 can change them.
        if ((dirtyFlags & 0xfL) != 0) {

            this.emptyView.setVisibility(viewmodelMHasFileEmptyViewViewVISIBLEViewGONE);
            this.recyclerView.setVisibility(viewmodelMHasFileRecyclerViewViewVISIBLEViewGONE);
        }
        // progressView is set only under 0xd. On a file-only pass its computed value keeps the
        // default 0 and is never applied.
        if ((dirtyFlags & 0xdL) != 0) {

            this.progressView.setVisibility(viewmodelMIsLoadingProgressViewViewVISIBLEViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.mIsLoading
        flag 1 (0x2L): viewmodel.mHasFile
        flag 2 (0x4L): viewmodel
        flag 3 (0x8L): null
        flag 4 (0x10L): !hasFile ? !isLoading : false ? View.VISIBLE : View.GONE
        flag 5 (0x20L): !hasFile ? !isLoading : false ? View.VISIBLE : View.GONE
        flag 6 (0x40L): hasFile ? !isLoading : false ? View.VISIBLE : View.GONE
        flag 7 (0x80L): hasFile ? !isLoading : false ? View.VISIBLE : View.GONE
        flag 8 (0x100L): isLoading ? View.VISIBLE : View.GONE
        flag 9 (0x200L): isLoading ? View.VISIBLE : View.GONE
        flag 10 (0x400L): hasFile ? !isLoading : false
        flag 11 (0x800L): hasFile ? !isLoading : false
        flag 12 (0x1000L): !hasFile ? !isLoading : false
        flag 13 (0x2000L): !hasFile ? !isLoading : false
    flag mapping end*/
}
