/*
 * Binds a ReceiveViewModel's observable fields to a TransferView that sits inside a LinearLayout
 * root. Each of the seven observed fields owns one bit of mDirtyFlags, the view model itself owns
 * bit 7 (0x80), and bit 8 (0x100) means "rebind everything". Field-change callbacks, setViewModel
 * and invalidateAll only set bits and ask for a rebind. executeBindings then takes and clears the
 * bits under the lock, re-reads and re-registers only the fields whose masks match, and pushes
 * just those values into the TransferView.
 */
package com.obtazo.transfer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ActivityReceiveBindingImpl extends ActivityReceiveBinding {

    /**
     * Both are null, so mapBindings gets no included layouts and no ID-to-index table for this
     * layout.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    private final com.obtazo.discover.view.TransferView transferView;

    public ActivityReceiveBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 2 slots: index 0 is the root LinearLayout and index 1 the
        // TransferView, which is the order the private constructor reads them in.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActivityReceiveBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 7 is the number of observable slots, one per watched field. Slot ids 0–6 match the
        // updateRegistration calls in executeBindings and the cases in onFieldChange.
        super(bindingComponent, root, 7
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clears the tags on the two captured views, so only the binding set by setRootTag stays
        // attached to the tree.
        this.rootLayout.setTag(null);
        this.transferView = (com.obtazo.discover.view.TransferView) bindings[1];
        this.transferView.setTag(null);
        setRootTag(root);
        // Runs last, after both view fields are assigned, so the first executeBindings reads and
        // pushes every value.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x100 is part of every mask in executeBindings
                // (for example 0x181 = 0x100 | 0x80 | 0x1), so this one bit already forces all
                // seven fields to be re-read.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from the first set bit until executeBindings zeroes the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the id for the view model. Any other id changes nothing and reports false.
        if (2 == variableId) {
            setViewModel((com.obtazo.transfer.activity.viewmodel.ReceiveViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.obtazo.transfer.activity.viewmodel.ReceiveViewModel ViewModel) {
        // The field is stored before the bit is set, so the rebind reads the new model. 0x80 is in
        // every field mask, so swapping the model re-reads and re-registers all seven observables.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration and picks which dirty bit to set.
        // A true return lets the base class schedule a rebind, while false leaves the views as
        // they are.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelMTopText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelMPercentage((androidx.databinding.ObservableFloat) object, fieldId);
            case 2 :
                return onChangeViewModelMMyInfo((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelMFileCountProgressText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewModelMOtherInfo((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewModelMSpeedText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewModelMCancelClickObservable((androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick>) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0, meaning the whole observable value changed, marks bit 0x1. Any other id
     * returns false and causes no rebind. The six handlers below follow the same pattern for bits
     * 0x2 to 0x40.
     */
    private boolean onChangeViewModelMTopText(androidx.databinding.ObservableField<java.lang.String> ViewModelMTopText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMPercentage(androidx.databinding.ObservableFloat ViewModelMPercentage, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMMyInfo(androidx.databinding.ObservableField<java.lang.String> ViewModelMMyInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMFileCountProgressText(androidx.databinding.ObservableField<java.lang.String> ViewModelMFileCountProgressText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMOtherInfo(androidx.databinding.ObservableField<java.lang.String> ViewModelMOtherInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMSpeedText(androidx.databinding.ObservableField<java.lang.String> ViewModelMSpeedText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMCancelClickObservable(androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick> ViewModelMCancelClickObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                this.mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed inside the lock. A change that arrives while the views
        // are being updated then sets a fresh bit and triggers another pass, instead of being
        // cleared by this one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelMTopTextGet = null;
        float viewModelMPercentageGet = 0;
        java.lang.String viewModelMMyInfoGet = null;
        java.lang.String viewModelMFileCountProgressTextGet = null;
        java.lang.String viewModelMOtherInfoGet = null;
        java.lang.String viewModelMSpeedTextGet = null;
        com.obtazo.discover.view.TransferView.OnCancelSendClick viewModelMCancelClickObservableMCancelClickObservableGet = null;
        com.obtazo.transfer.activity.viewmodel.ReceiveViewModel viewModel = mViewModel;
        androidx.databinding.ObservableField<java.lang.String> viewModelMTopText = null;
        androidx.databinding.ObservableFloat viewModelMPercentage = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMMyInfo = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMFileCountProgressText = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMOtherInfo = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMSpeedText = null;
        androidx.databinding.ObservableField<com.obtazo.discover.view.TransferView.OnCancelSendClick> viewModelMCancelClickObservable = null;

        // 0x1ff covers all nine flags, so a pass with no bits set reads nothing.
        if ((dirtyFlags & 0x1ffL) != 0) {


            // Example: a change to the top text sets 0x1, so 0x1 & 0x181 is non-zero and this
            // block runs. A percentage change alone sets 0x2, which misses 0x181, so the top text
            // is neither re-read nor pushed.
            if ((dirtyFlags & 0x181L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mTopText
                        viewModelMTopText = viewModel.mTopText;
                    }
                    // Runs even when viewModel is null, so slot 0 always follows whatever field
                    // the current model holds and later changes arrive as onFieldChange case 0.
                    updateRegistration(0, viewModelMTopText);


                    // With no model or no field, the value stays null. The float read below stays
                    // 0 in the same case.
                    if (viewModelMTopText != null) {
                        // read viewModel.mTopText.get()
                        viewModelMTopTextGet = viewModelMTopText.get();
                    }
            }
            if ((dirtyFlags & 0x182L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mPercentage
                        viewModelMPercentage = viewModel.mPercentage;
                    }
                    updateRegistration(1, viewModelMPercentage);


                    if (viewModelMPercentage != null) {
                        // read viewModel.mPercentage.get()
                        viewModelMPercentageGet = viewModelMPercentage.get();
                    }
            }
            if ((dirtyFlags & 0x184L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mMyInfo
                        viewModelMMyInfo = viewModel.mMyInfo;
                    }
                    updateRegistration(2, viewModelMMyInfo);


                    if (viewModelMMyInfo != null) {
                        // read viewModel.mMyInfo.get()
                        viewModelMMyInfoGet = viewModelMMyInfo.get();
                    }
            }
            if ((dirtyFlags & 0x188L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mFileCountProgressText
                        viewModelMFileCountProgressText = viewModel.mFileCountProgressText;
                    }
                    updateRegistration(3, viewModelMFileCountProgressText);


                    if (viewModelMFileCountProgressText != null) {
                        // read viewModel.mFileCountProgressText.get()
                        viewModelMFileCountProgressTextGet = viewModelMFileCountProgressText.get();
                    }
            }
            if ((dirtyFlags & 0x190L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mOtherInfo
                        viewModelMOtherInfo = viewModel.mOtherInfo;
                    }
                    updateRegistration(4, viewModelMOtherInfo);


                    if (viewModelMOtherInfo != null) {
                        // read viewModel.mOtherInfo.get()
                        viewModelMOtherInfoGet = viewModelMOtherInfo.get();
                    }
            }
            if ((dirtyFlags & 0x1a0L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mSpeedText
                        viewModelMSpeedText = viewModel.mSpeedText;
                    }
                    updateRegistration(5, viewModelMSpeedText);


                    if (viewModelMSpeedText != null) {
                        // read viewModel.mSpeedText.get()
                        viewModelMSpeedTextGet = viewModelMSpeedText.get();
                    }
            }
            if ((dirtyFlags & 0x1c0L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.mCancelClickObservable
                        viewModelMCancelClickObservable = viewModel.mCancelClickObservable;
                    }
                    updateRegistration(6, viewModelMCancelClickObservable);


                    if (viewModelMCancelClickObservable != null) {
                        // read viewModel.mCancelClickObservable.get()
                        viewModelMCancelClickObservableMCancelClickObservableGet = viewModelMCancelClickObservable.get();
                    }
            }
        }
        // Percentage, speed and file-count text are handed to TransferView as the observable
        // objects themselves, not their current values. Each push mask equals the read mask above,
        // so the variable passed was filled in this same pass.
        if ((dirtyFlags & 0x182L) != 0) {

            this.transferView.setPercentage(viewModelMPercentage);
        }
        if ((dirtyFlags & 0x1a0L) != 0) {

            this.transferView.setSpeedText(viewModelMSpeedText);
        }
        if ((dirtyFlags & 0x188L) != 0) {

            this.transferView.setFileCountSpeedText(viewModelMFileCountProgressText);
        }
        if ((dirtyFlags & 0x184L) != 0) {

            // These static setters receive the values unwrapped with get(). Each runs only when
            // its field's bit, the model bit or the invalidate bit is set.
            com.obtazo.discover.view.TransferView.setOtherUserInfo(this.transferView, viewModelMMyInfoGet);
        }
        if ((dirtyFlags & 0x190L) != 0) {

            com.obtazo.discover.view.TransferView.setMyInfo(this.transferView, viewModelMOtherInfoGet);
        }
        if ((dirtyFlags & 0x181L) != 0) {

            com.obtazo.discover.view.TransferView.setTopText(this.transferView, viewModelMTopTextGet);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {

            // Passes the current cancel-click handler, which is null when there is no model or no
            // field.
            com.obtazo.discover.view.TransferView.setTransferOnClick(this.transferView, viewModelMCancelClickObservableMCancelClickObservableGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.mTopText
        flag 1 (0x2L): viewModel.mPercentage
        flag 2 (0x4L): viewModel.mMyInfo
        flag 3 (0x8L): viewModel.mFileCountProgressText
        flag 4 (0x10L): viewModel.mOtherInfo
        flag 5 (0x20L): viewModel.mSpeedText
        flag 6 (0x40L): viewModel.mCancelClickObservable
        flag 7 (0x80L): viewModel
        flag 8 (0x100L): null
    flag mapping end*/
}
