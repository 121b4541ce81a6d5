/*
 * Binds a dialog layout with a title, a message, a continue button, a cancel button and an image
 * view to a CustomDialog model. Four observable string fields drive the texts, and the negative
 * text also decides whether the cancel button is shown. The three clickable views forward to the
 * model through one shared callback method keyed by id. Setters and field listeners set bits in
 * mDirtyFlags; executeBindings consumes them under the lock and touches only the views whose mask
 * matched.
 */
package com.obtazo.common.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtazo.common.BR;

/**
 * Implementing Listener lets each OnClickListener built in the constructor call
 * _internalCallbackOnClick with its own id.
 */
public class CommonCustomDialogBindingImpl extends CommonCustomDialogBinding implements com.obtazo.common.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // With no included layouts and no views found by id alone, mapBindings locates each bound
        // view by its binding tag.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    /**
     * The image view has no public field, so it is kept here to receive its click listener; it is
     * bindings index 5.
     */
    @NonNull
    private final android.widget.ImageView mboundView5;

    public CommonCustomDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Locates 6 tagged views in root, indexed 0 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private CommonCustomDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 4 gives one slot per observable string: 0 title, 1 positive, 2
        // negative, 3 message. Index 3 is the cancel button, 4 continue, 2 message and 1 title.
        super(bindingComponent, root, 4
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.cancelButton.setTag(null);
        this.continueButton.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.messageTxt.setTag(null);
        this.titleTxt.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.obtazo.common.generated.callback.OnClickListener(this, 3);
        // Each listener carries the id that selects its branch in _internalCallbackOnClick.
        mCallback1 = new com.obtazo.common.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.obtazo.common.generated.callback.OnClickListener(this, 2);
        // Schedules the first bind, the pass that attaches the three click listeners, since only
        // bit 5 triggers that.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 5 (0x20) lies in every mask, 0x31, 0x32, 0x34, 0x38 and the listener check
                // 0x20, so a full invalidation refreshes everything.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining bit, including the initial all-ones value, means executeBindings has
            // not yet consumed the changes.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for any other variable id; a non-null value of another type throws
        // ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((com.obtazo.common.viewcontrols.CustomDialog) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.obtazo.common.viewcontrols.CustomDialog ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 4 (0x10) is in masks 0x31, 0x32, 0x34 and 0x38 but not 0x20, so a new model
            // refreshes all texts and the cancel visibility without attaching listeners again.
            mDirtyFlags |= 0x10L;
        }
        // Tells observers of this binding that the viewModel property changed.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers follow the updateRegistration calls in executeBindings; returning true asks
        // the base class for a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelMTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelMPositive((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelMNegative((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelMMessage((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelMTitle(androidx.databinding.ObservableField<java.lang.String> ViewModelMTitle, int fieldId) {
        // Only a whole-field change, reported as BR._all, marks bit 0 for the title; other field
        // ids are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMPositive(androidx.databinding.ObservableField<java.lang.String> ViewModelMPositive, int fieldId) {
        // Bit 1 drives the continue button text.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMNegative(androidx.databinding.ObservableField<java.lang.String> ViewModelMNegative, int fieldId) {
        // Bit 2 drives both the cancel button text and its visibility.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMMessage(androidx.databinding.ObservableField<java.lang.String> ViewModelMMessage, int fieldId) {
        // Bit 3 drives the message text.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags in one locked step, so a change arriving during the bind
            // sets fresh bits and leads to another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMTitleGet = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMNegativeGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMTitle = null;
        com.obtazo.common.viewcontrols.CustomDialog viewModel = mViewModel;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMMessageGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMMessage = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMPositiveGet = null;
        int viewModelMNegativeGetEmptyContinueButtonCancelButtonAndroidVISIBLECancelButtonAndroidGONE = 0;
        androidx.databinding.ObservableField<java.lang.String> viewModelMNegative = null;
        boolean viewModelMNegativeGetEmpty = false;
        androidx.databinding.ObservableField<java.lang.String> viewModelMPositive = null;

        // 0x3f covers bits 0 to 5; with none set, no field is read.
        if ((dirtyFlags & 0x3fL) != 0) {



                // 0x31 is bits 0, 4 and 5. Example: a title change alone gives 0x1, which passes
                // 0x31 but fails 0x32, 0x34 and 0x38, so only titleTxt is written.
                if ((dirtyFlags & 0x31L) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomDialog viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mTitle : null
                        viewModelMTitle = (viewModelJavaLangObjectNull)?(viewModel1.mTitle):(null);

                    // Replaces any listener in slot 0 with one on the current title field; a null
                    // field leaves the slot empty.
                    updateRegistration(0, viewModelMTitle);


                    if (viewModelMTitle != null) {
                        // read viewModel.mTitle.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMTitleGet = viewModelMTitle.get();
                    }
                }
                // 0x32 is bits 1, 4 and 5, for the continue button text.
                if ((dirtyFlags & 0x32L) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomDialog viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mPositive : null
                        viewModelMPositive = (viewModelJavaLangObjectNull)?(viewModel1.mPositive):(null);

                    updateRegistration(1, viewModelMPositive);


                    if (viewModelMPositive != null) {
                        // read viewModel.mPositive.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMPositiveGet = viewModelMPositive.get();
                    }
                }
                // 0x34 is bits 2, 4 and 5; this branch also derives the cancel button visibility.
                if ((dirtyFlags & 0x34L) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomDialog viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mNegative : null
                        viewModelMNegative = (viewModelJavaLangObjectNull)?(viewModel1.mNegative):(null);

                    updateRegistration(2, viewModelMNegative);


                    // A null model or field leaves the string null, and TextUtils.isEmpty treats
                    // null and "" alike. Example: "" or null gives GONE, while "No" gives VISIBLE.
                    if (viewModelMNegative != null) {
                        // read viewModel.mNegative.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMNegativeGet = viewModelMNegative.get();
                    }


                        // read TextUtils.isEmpty(viewModel.mNegative.get())
                        viewModelMNegativeGetEmpty = android.text.TextUtils.isEmpty(androidxDatabindingViewDataBindingSafeUnboxViewModelMNegativeGet);
                    if((dirtyFlags & 0x34L) != 0) {
                        if(viewModelMNegativeGetEmpty) {
                                dirtyFlags |= 0x80L;
                        }
                        else {
                                dirtyFlags |= 0x40L;
                        }
                    }


                        // read TextUtils.isEmpty(viewModel.mNegative.get()) ? View.GONE : View.VISIBLE
                        viewModelMNegativeGetEmptyContinueButtonCancelButtonAndroidVISIBLECancelButtonAndroidGONE = ((viewModelMNegativeGetEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                }
                // 0x38 is bits 3, 4 and 5, for the message text.
                if ((dirtyFlags & 0x38L) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomDialog viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mMessage : null
                        viewModelMMessage = (viewModelJavaLangObjectNull)?(viewModel1.mMessage):(null);

                    // Slot 3 follows the message field of the current model.
                    updateRegistration(3, viewModelMMessage);


                    if (viewModelMMessage != null) {
                        // read viewModel.mMessage.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMMessageGet = viewModelMMessage.get();
                    }
                }
        }
        // Only the all-data bit attaches the click listeners; they read mViewModel when clicked,
        // so a later model swap needs no new listeners.
        if ((dirtyFlags & 0x20L) != 0) {

            this.cancelButton.setOnClickListener(mCallback1);
            this.continueButton.setOnClickListener(mCallback2);
            this.mboundView5.setOnClickListener(mCallback3);
        }
        // Sets the cancel button's text and visibility under one mask, both computed in the 0x34
        // branch.
        if ((dirtyFlags & 0x34L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cancelButton, androidxDatabindingViewDataBindingSafeUnboxViewModelMNegativeGet);
            this.cancelButton.setVisibility(viewModelMNegativeGetEmptyContinueButtonCancelButtonAndroidVISIBLECancelButtonAndroidGONE);
        }
        // Each remaining view is written only when its own mask matched.
        if ((dirtyFlags & 0x32L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.continueButton, androidxDatabindingViewDataBindingSafeUnboxViewModelMPositiveGet);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageTxt, androidxDatabindingViewDataBindingSafeUnboxViewModelMMessageGet);
        }
        if ((dirtyFlags & 0x31L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTxt, androidxDatabindingViewDataBindingSafeUnboxViewModelMTitleGet);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.obtazo.common.viewcontrols.CustomDialog viewModel = mViewModel;

        // Reads mViewModel at click time, so clicks reach whichever model is current; with no
        // model set a click does nothing. Id 3 is the image view, 1 the cancel button and 2 the
        // continue button.
        switch(sourceId) {
            case 3: {
                // viewModel.onCloseClick()
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onCloseClick();
                }
                break;
            }
            case 1: {
                // viewModel.onCancelClick()
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onCancelClick();
                }
                break;
            }
            case 2: {
                // viewModel.onContinueClick()
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onContinueClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.mTitle
        flag 1 (0x2L): viewModel.mPositive
        flag 2 (0x4L): viewModel.mNegative
        flag 3 (0x8L): viewModel.mMessage
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): null
        flag 6 (0x40L): TextUtils.isEmpty(viewModel.mNegative.get())?View.GONE:View.VISIBLE
        flag 7 (0x80L): TextUtils.isEmpty(viewModel.mNegative.get())?View.GONE:View.VISIBLE
    flag mapping end*/
    private final com.obtazo.common.generated.callback.OnClickListener mCallback3;
    /**
     * mCallback1 is attached to the cancel button and mCallback2 to the continue button.
     */
    private final com.obtazo.common.generated.callback.OnClickListener mCallback1;
    private final com.obtazo.common.generated.callback.OnClickListener mCallback2;
}
