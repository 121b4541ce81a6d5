/*
 * Keeps the main screen's views in step with a MainViewModel. Each observable field of the view
 * model owns one bit in mDirtyFlags. setViewModel, invalidateAll and the change handlers set bits
 * under a lock and request a rebind. executeBindings then takes and clears the bits, re-reads only
 * the affected observables and re-registers listeners on them. It pushes their values into the
 * transfer view, radar view, toolbar, received-list icon and the device count and pager. Clicks on
 * the radar view go through mCallback2 to _internalCallbackOnClick, which calls onSearchClick on
 * whatever view model is set at click time.
 */
package com.obtazo.transfer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;

/**
 * Implements the callback Listener so that mCallback2 can forward radar clicks back into this
 * binding.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding implements com.obtazo.transfer.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts are mapped, so mapBindings has no includes to resolve.
        sIncludes = null;
        // Views without binding expressions are found by id and placed at slots 7 to 12 of the
        // bindings array. Slots 0 to 6 hold the views the expressions write to, whose tags the
        // constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.waitView, 7);
        sViewsWithIds.put(R.id.mainLayout, 8);
        sViewsWithIds.put(R.id.imgMoreInfo, 9);
        sViewsWithIds.put(R.id.searchPromptLayout, 10);
        sViewsWithIds.put(R.id.layoutAtBottom, 11);
        sViewsWithIds.put(R.id.btnPCMac, 12);
    }
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @NonNull
    private final android.widget.FrameLayout rootFrame;
    @NonNull
    private final com.obtazo.discover.view.TransferView transferView;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root and fills a 13-element array, one entry per slot 0 to 12,
        // which the private constructor then hands out.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 11 is the number of observable slots, matching localFieldIds 0 to 10 in onFieldChange.
        // Each cast must match the view type at that slot in the layout, or construction throws
        // ClassCastException.
        super(bindingComponent, root, 11
            , (android.widget.Button) bindings[12]
            , (android.widget.TextView) bindings[4]
            , (androidx.viewpager2.widget.ViewPager2) bindings[5]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[8]
            , (com.obtazo.discover.view.RadarView) bindings[1]
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (android.view.View) bindings[7]
            );
        this.deviceNum.setTag(null);
        this.devicesViewPage.setTag(null);
        this.imgReceivedList.setTag(null);
        this.rootFrame = (android.widget.FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        this.transferView = (com.obtazo.discover.view.TransferView) bindings[6];
        this.transferView.setTag(null);
        this.radarView.setTag(null);
        this.toolbar.setTag(null);
        // setRootTag links root to this binding.
        setRootTag(root);
        // listeners
        mCallback2 = new com.obtazo.transfer.generated.callback.OnClickListener(this, 1);
        // invalidateAll sets flag 12, which every mask in executeBindings includes. The first pass
        // therefore binds every view and attaches mCallback2 to the radar view, which is done
        // under no other flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing loses nothing, since 0x1000 alone selects every
                // branch any other pending bit would.
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any pending bit counts, including one set by a change that arrived during the last
            // pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is the view model, the same id passed to notifyPropertyChanged in
        // setViewModel. Any other id returns false and sets nothing.
        if (2 == variableId) {
            setViewModel((com.obtazo.transfer.activity.viewmodel.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.obtazo.transfer.activity.viewmodel.MainViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 11 (0x800) is part of every field mask in executeBindings, so swapping the view
            // model re-reads and re-registers all eleven observables. For example, 0x1801 picks up
            // the new mTopText.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings, and slot n sets
        // bit 1 << n; for example, slot 4 (isTransfer) sets 0x10. An unknown slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelMTopText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelMPercentage((androidx.databinding.ObservableFloat) object, fieldId);
            case 2 :
                return onChangeViewModelIsScan((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelMOtherInfo((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewModelIsTransfer((androidx.databinding.ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeViewModelMSpeedText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewModelMFileCountSpeedText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeViewModelMMyInfo((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 8 :
                return onChangeViewModelMCancelClickObservable((androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick>) object, fieldId);
            case 9 :
                return onChangeViewModelMNavigationClick((androidx.databinding.ObservableField<android.view.View.OnClickListener>) object, fieldId);
            case 10 :
                return onChangeViewModelMOnceHasReceive((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * Only a change reported with fieldId 0 marks the slot dirty and returns true; any other id
     * leaves the flags untouched. Every handler below follows this pattern with its own bit.
     */
    private boolean onChangeViewModelMTopText(androidx.databinding.ObservableField<java.lang.String> ViewModelMTopText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMPercentage(androidx.databinding.ObservableFloat ViewModelMPercentage, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 reruns the 0x1814 block, because device visibility depends on isScan as well as
     * isTransfer.
     */
    private boolean onChangeViewModelIsScan(androidx.databinding.ObservableBoolean ViewModelIsScan, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMOtherInfo(androidx.databinding.ObservableField<java.lang.String> ViewModelMOtherInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x10 reruns both the device visibility block (0x1814) and the transfer and radar
     * visibility block (0x1810).
     */
    private boolean onChangeViewModelIsTransfer(androidx.databinding.ObservableBoolean ViewModelIsTransfer, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMSpeedText(androidx.databinding.ObservableField<java.lang.String> ViewModelMSpeedText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMFileCountSpeedText(androidx.databinding.ObservableField<java.lang.String> ViewModelMFileCountSpeedText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMMyInfo(androidx.databinding.ObservableField<java.lang.String> ViewModelMMyInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMCancelClickObservable(androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick> ViewModelMCancelClickObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMNavigationClick(androidx.databinding.ObservableField<android.view.View.OnClickListener> ViewModelMNavigationClick, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMOnceHasReceive(androidx.databinding.ObservableBoolean ViewModelMOnceHasReceive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are copied and cleared under the lock. A change that arrives during this pass
        // therefore sets fresh bits for a later pass instead of being erased at the end.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The view model is read once, so a whole pass uses one instance even if setViewModel runs
        // meanwhile.
        com.obtazo.transfer.activity.viewmodel.MainViewModel viewModel = mViewModel;
        // Each value keeps its default, null or false, when the view model or its observable is
        // null. A false isTransfer then shows the radar and hides the transfer view.
        java.lang.String viewModelMTopTextGet = null;
        androidx.databinding.ObservableFloat viewModelMPercentage = null;
        java.lang.String viewModelMOtherInfoGet = null;
        boolean viewModelIsTransferGet = false;
        int viewModelIsTransferViewVISIBLEViewGONE = 0;
        int viewModelIsTransferViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.String> viewModelMSpeedText = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMFileCountSpeedText = null;
        java.lang.String viewModelMMyInfoGet = null;
        com.obtazo.discover.view.TransferView.OnCancelSendClick viewModelMCancelClickObservableGet = null;
        android.view.View.OnClickListener viewModelMNavigationClickGet = null;
        boolean viewModelMOnceHasReceiveGet = false;
        boolean hideDevices = false;
        int devicesVisibility = 0;

        // 0x1fff covers flags 0 to 12, the only bits the setters and change handlers set.
        if ((dirtyFlags & 0x1fffL) != 0) {


                // Each mask is one field bit plus 0x800 and 0x1000; for example, 0x1801 means
                // invalidate all, view model or mTopText. A block therefore runs when its own
                // observable fires or when everything must be rebound.
                if ((dirtyFlags & 0x1801L) != 0) {
                        androidx.databinding.ObservableField<java.lang.String> viewModelMTopText = null;

                        if (viewModel != null) {
                            // read viewModel.mTopText
                            viewModelMTopText = viewModel.mTopText;
                        }
                        // Registration happens even when the observable is null, so slot 0 stops
                        // listening to the old view model's field after a swap.
                        updateRegistration(0, viewModelMTopText);


                        if (viewModelMTopText != null) {
                            // read viewModel.mTopText.get()
                            viewModelMTopTextGet = viewModelMTopText.get();
                        }
                }
                // The observable itself, not its value, is kept, because
                // transferView.setPercentage receives the observable below.
                if ((dirtyFlags & 0x1802L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.mPercentage
                            viewModelMPercentage = viewModel.mPercentage;
                        }
                        updateRegistration(1, viewModelMPercentage);


                        if (viewModelMPercentage != null) {
                            // read viewModel.mPercentage.get()
                            viewModelMPercentage.get();
                        }
                }
                if ((dirtyFlags & 0x1808L) != 0) {
                        androidx.databinding.ObservableField<java.lang.String> viewModelMOtherInfo = null;

                        if (viewModel != null) {
                            // read viewModel.mOtherInfo
                            viewModelMOtherInfo = viewModel.mOtherInfo;
                        }
                        updateRegistration(3, viewModelMOtherInfo);


                        if (viewModelMOtherInfo != null) {
                            // read viewModel.mOtherInfo.get()
                            viewModelMOtherInfoGet = viewModelMOtherInfo.get();
                        }
                }
                // 0x1814 adds isScan (0x4) to isTransfer (0x10), since device visibility depends
                // on both. The isTransfer value read here also feeds the nested 0x1810 block.
                if ((dirtyFlags & 0x1814L) != 0) {
                        androidx.databinding.ObservableBoolean viewModelIsTransfer = null;

                        if (viewModel != null) {
                            // read viewModel.isTransfer
                            viewModelIsTransfer = viewModel.isTransfer;
                        }
                        updateRegistration(4, viewModelIsTransfer);


                        if (viewModelIsTransfer != null) {
                            // read viewModel.isTransfer.get()
                            viewModelIsTransferGet = viewModelIsTransfer.get();
                        }
                        // A true value sets flag 16, a false one sets flag 15 (0x8000), which runs
                        // the isScan block below. A missing view model or observable counts as
                        // false.
                        if(viewModelIsTransferGet) {
                                dirtyFlags |= 0x10000L;
                        }
                        else {
                                // isScan only needs to be read while no transfer is running
                                dirtyFlags |= 0x8000L;
                        }
                    // Transfer and radar visibility depend on isTransfer alone, so an isScan
                    // change skips this. The two views always get opposite values: a running
                    // transfer gives transferView VISIBLE and radarView GONE, otherwise the
                    // reverse.
                    if((dirtyFlags & 0x1810L) != 0) {
                        if(viewModelIsTransferGet) {
                                dirtyFlags |= 0x40000L;
                                dirtyFlags |= 0x100000L;
                        }
                        else {
                                dirtyFlags |= 0x20000L;
                                dirtyFlags |= 0x80000L;
                        }

                        // read viewModel.isTransfer.get() ? View.VISIBLE : View.GONE
                        viewModelIsTransferViewVISIBLEViewGONE = ((viewModelIsTransferGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                        // read viewModel.isTransfer.get() ? View.GONE : View.VISIBLE
                        viewModelIsTransferViewGONEViewVISIBLE = ((viewModelIsTransferGet) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                    }
                }
                // Like mPercentage, mSpeedText is handed over as an observable rather than a
                // value.
                if ((dirtyFlags & 0x1820L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.mSpeedText
                            viewModelMSpeedText = viewModel.mSpeedText;
                        }
                        updateRegistration(5, viewModelMSpeedText);


                        if (viewModelMSpeedText != null) {
                            // read viewModel.mSpeedText.get()
                            viewModelMSpeedText.get();
                        }
                }
                // mFileCountSpeedText is passed on as an observable too.
                if ((dirtyFlags & 0x1840L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.mFileCountSpeedText
                            viewModelMFileCountSpeedText = viewModel.mFileCountSpeedText;
                        }
                        updateRegistration(6, viewModelMFileCountSpeedText);


                        if (viewModelMFileCountSpeedText != null) {
                            // read viewModel.mFileCountSpeedText.get()
                            viewModelMFileCountSpeedText.get();
                        }
                }
                if ((dirtyFlags & 0x1880L) != 0) {
                        androidx.databinding.ObservableField<java.lang.String> viewModelMMyInfo = null;

                        if (viewModel != null) {
                            // read viewModel.mMyInfo
                            viewModelMMyInfo = viewModel.mMyInfo;
                        }
                        updateRegistration(7, viewModelMMyInfo);


                        if (viewModelMMyInfo != null) {
                            // read viewModel.mMyInfo.get()
                            viewModelMMyInfoGet = viewModelMMyInfo.get();
                        }
                }
                // The cancel-click handler is unwrapped here and stays null when there is no view
                // model.
                if ((dirtyFlags & 0x1900L) != 0) {
                        androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick> viewModelMCancelClickObservable = null;

                        if (viewModel != null) {
                            // read viewModel.mCancelClickObservable
                            viewModelMCancelClickObservable = viewModel.mCancelClickObservable;
                        }
                        updateRegistration(8, viewModelMCancelClickObservable);


                        if (viewModelMCancelClickObservable != null) {
                            // read viewModel.mCancelClickObservable.get()
                            viewModelMCancelClickObservableGet = viewModelMCancelClickObservable.get();
                        }
                }
                // The toolbar's navigation listener comes from the view model and is null without
                // one.
                if ((dirtyFlags & 0x1a00L) != 0) {
                        androidx.databinding.ObservableField<android.view.View.OnClickListener> viewModelMNavigationClick = null;

                        if (viewModel != null) {
                            // read viewModel.mNavigationClick
                            viewModelMNavigationClick = viewModel.mNavigationClick;
                        }
                        updateRegistration(9, viewModelMNavigationClick);


                        if (viewModelMNavigationClick != null) {
                            // read viewModel.mNavigationClick.get()
                            viewModelMNavigationClickGet = viewModelMNavigationClick.get();
                        }
                }
                if ((dirtyFlags & 0x1c00L) != 0) {
                        androidx.databinding.ObservableBoolean viewModelMOnceHasReceive = null;

                        if (viewModel != null) {
                            // read viewModel.mOnceHasReceive
                            viewModelMOnceHasReceive = viewModel.mOnceHasReceive;
                        }
                        updateRegistration(10, viewModelMOnceHasReceive);


                        if (viewModelMOnceHasReceive != null) {
                            // read viewModel.mOnceHasReceive.get()
                            viewModelMOnceHasReceiveGet = viewModelMOnceHasReceive.get();
                        }
                }
        }
        // Flag 15 is set only by the isTransfer block when no transfer is running, so isScan is
        // read and registered in slot 2 only then. A missing view model or observable gives false,
        // which makes hideDevices true.
        if ((dirtyFlags & 0x8000L) != 0) {
                androidx.databinding.ObservableBoolean viewModelIsScan = null;
                boolean viewModelIsScanGet = false;

                if (viewModel != null) {
                    // read viewModel.isScan
                    viewModelIsScan = viewModel.isScan;
                }
                updateRegistration(2, viewModelIsScan);


                if (viewModelIsScan != null) {
                    // read viewModel.isScan.get()
                    viewModelIsScanGet = viewModelIsScan.get();
                }
                // read !viewModel.isScan.get()
                hideDevices = !viewModelIsScanGet;
        }
        // hideDevices = isTransfer ? true : !isScan. Traced: transfer false and scan true give
        // false, so the devices are VISIBLE; transfer false and scan false give GONE; transfer
        // true gives GONE whatever isScan holds.
        if ((dirtyFlags & 0x1814L) != 0) {

                // read viewModel.isTransfer.get() ? true : !viewModel.isScan.get()
                if (viewModelIsTransferGet) {
                        hideDevices = true;
                }
            if(hideDevices) {
                        dirtyFlags |= 0x4000L;
            }
            else {
                        dirtyFlags |= 0x2000L;
            }
                // read hideDevices ? View.GONE : View.VISIBLE
                devicesVisibility = ((hideDevices) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x1814L) != 0) {

            // The device count and the pager always share one visibility.
            this.deviceNum.setVisibility(devicesVisibility);
            this.devicesViewPage.setVisibility(devicesVisibility);
        }
        if ((dirtyFlags & 0x1c00L) != 0) {

            // This static MainViewModel method receives the icon view and the flag, which is false
            // when there is no view model or observable.
            com.obtazo.transfer.activity.viewmodel.MainViewModel.onReceiveListener(this.imgReceivedList, viewModelMOnceHasReceiveGet);
        }
        if ((dirtyFlags & 0x1810L) != 0) {

            this.transferView.setVisibility(viewModelIsTransferViewVISIBLEViewGONE);
            this.radarView.setVisibility(viewModelIsTransferViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1840L) != 0) {

            // These setters receive the observables, possibly null, not their current values.
            this.transferView.setFileCountSpeedText(viewModelMFileCountSpeedText);
        }
        if ((dirtyFlags & 0x1802L) != 0) {

            this.transferView.setPercentage(viewModelMPercentage);
        }
        if ((dirtyFlags & 0x1820L) != 0) {

            this.transferView.setSpeedText(viewModelMSpeedText);
        }
        if ((dirtyFlags & 0x1880L) != 0) {

            // These static TransferView setters take the view and the unwrapped value, which is
            // null without a view model.
            com.obtazo.discover.view.TransferView.setMyInfo(this.transferView, viewModelMMyInfoGet);
        }
        if ((dirtyFlags & 0x1808L) != 0) {

            com.obtazo.discover.view.TransferView.setOtherUserInfo(this.transferView, viewModelMOtherInfoGet);
        }
        if ((dirtyFlags & 0x1801L) != 0) {

            com.obtazo.discover.view.TransferView.setTopText(this.transferView, viewModelMTopTextGet);
        }
        if ((dirtyFlags & 0x1900L) != 0) {

            com.obtazo.discover.view.TransferView.setTransferOnClick(this.transferView, viewModelMCancelClickObservableGet);
        }
        // Set only on full invalidation; the listener need not change with the view model because
        // the callback reads mViewModel when the click happens.
        if ((dirtyFlags & 0x1000L) != 0) {

            this.radarView.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x1a00L) != 0) {

            // Applied to the toolbar through a static MainViewModel method.
            com.obtazo.transfer.activity.viewmodel.MainViewModel.onNavigationClick(this.toolbar, viewModelMNavigationClickGet);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
            // mViewModel
            com.obtazo.transfer.activity.viewmodel.MainViewModel mViewModel = this.mViewModel;
            // mViewModel != null
            boolean mViewModelJavaLangObjectNull = false;

            // sourceId is not checked because mCallback2, with id 1, is the only callback.
            // mViewModel is copied to a local, so the null test and onSearchClick use the same
            // instance. A click with no view model set does nothing.
            mViewModelJavaLangObjectNull = (mViewModel) != (null);
        if(mViewModelJavaLangObjectNull) {
            mViewModel.onSearchClick();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.mTopText
        flag 1 (0x2L): viewModel.mPercentage
        flag 2 (0x4L): viewModel.isScan
        flag 3 (0x8L): viewModel.mOtherInfo
        flag 4 (0x10L): viewModel.isTransfer
        flag 5 (0x20L): viewModel.mSpeedText
        flag 6 (0x40L): viewModel.mFileCountSpeedText
        flag 7 (0x80L): viewModel.mMyInfo
        flag 8 (0x100L): viewModel.mCancelClickObservable
        flag 9 (0x200L): viewModel.mNavigationClick
        flag 10 (0x400L): viewModel.mOnceHasReceive
        flag 11 (0x800L): viewModel
        flag 12 (0x1000L): invalidate all
        flag 13 (0x2000L): devices shown
        flag 14 (0x4000L): devices hidden
        flag 15 (0x8000L): viewModel.isTransfer.get() is false
        flag 16 (0x10000L): viewModel.isTransfer.get() is true
    flag mapping end*/
}
