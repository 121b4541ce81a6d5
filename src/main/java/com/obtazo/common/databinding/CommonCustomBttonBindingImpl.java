/*
 * Keeps the two text views of the custom button in step with the top and below text fields of a
 * CustomButton model. Setting the model, or a change in either observable field, sets a bit in
 * mDirtyFlags and asks for a rebind. executeBindings then takes and clears the bits under the
 * lock, re-reads only the affected fields, moves its listeners to the current fields and writes
 * the text. The bit meanings are listed at the end of the class.
 */
package com.obtazo.common.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtazo.common.BR;

public class CommonCustomBttonBindingImpl extends CommonCustomBttonBinding {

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

    public CommonCustomBttonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Locates 3 tagged views in root, indexed 0 to 2, before delegating.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private CommonCustomBttonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 2 gives one listener slot per observable field: slot 0 is mTopTextVal
        // and slot 1 mBelowTextVal, matching updateRegistration and onFieldChange. Index 0 is the
        // RelativeLayout, 1 the top text and 2 the below text.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the binding tags that mapBindings used to find the views.
        this.belowText.setTag(null);
        this.buttonLayout.setTag(null);
        this.topText.setTag(null);
        // Records this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Schedules the first full bind; until it runs the text views show their layout defaults.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but bit 3 (0x8) alone passes both masks 0xd and 0xe in
                // executeBindings, so both text views still refresh.
                mDirtyFlags = 0x8L;
        }
        // requestRebind defers executeBindings, so several changes made together are applied in
        // one pass.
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
        // Returns false for any other variable id so the caller can tell this layout has no such
        // variable; a non-null value of another type throws ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((com.obtazo.common.viewcontrols.CustomButton) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.obtazo.common.viewcontrols.CustomButton ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 2 (0x4) lies in both masks 0xd and 0xe, so a new model re-reads both text fields
            // and moves both registrations to the new model's fields.
            mDirtyFlags |= 0x4L;
        }
        // Tells observers of this binding that the viewModel property changed.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration; returning true tells the base
        // class a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelMTopTextVal((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelMBelowTextVal((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelMTopTextVal(androidx.databinding.ObservableField<java.lang.String> ViewModelMTopTextVal, int fieldId) {
        // Only a whole-field change, reported as BR._all, marks bit 0; any other field id is
        // ignored and returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMBelowTextVal(androidx.databinding.ObservableField<java.lang.String> ViewModelMBelowTextVal, int fieldId) {
        // Same rule for the below text field, marking bit 1.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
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
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMTopTextValGet = null;
        com.obtazo.common.viewcontrols.CustomButton viewModel = mViewModel;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewModelMBelowTextValGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMTopTextVal = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMBelowTextVal = null;

        // 0xf covers bits 0 to 3; with none set, nothing is read or written.
        if ((dirtyFlags & 0xfL) != 0) {



                // 0xd is bits 0, 2 and 3: the top field changed, the model changed, or all was
                // invalidated. Example: after setViewModel alone the flags are 0x4, and 0x4 & 0xd
                // is 0x4, so the top text is re-read.
                if ((dirtyFlags & 0xdL) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomButton viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mTopTextVal : null
                        viewModelMTopTextVal = (viewModelJavaLangObjectNull)?(viewModel1.mTopTextVal):(null);

                    // Replaces any listener in slot 0 with one on the current field; a null field
                    // leaves the slot empty.
                    updateRegistration(0, viewModelMTopTextVal);


                    // A null model or field leaves the string null when it reaches setText.
                    if (viewModelMTopTextVal != null) {
                        // read viewModel.mTopTextVal.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMTopTextValGet = viewModelMTopTextVal.get();
                    }
                }
                // 0xe is bits 1, 2 and 3, the same rule for the below text field.
                if ((dirtyFlags & 0xeL) != 0) {

                        // read viewModel != null
                        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                        // read viewModel
                        com.obtazo.common.viewcontrols.CustomButton viewModel1 = viewModel;
                        // read viewModel != null ? viewModel.mBelowTextVal : null
                        viewModelMBelowTextVal = (viewModelJavaLangObjectNull)?(viewModel1.mBelowTextVal):(null);

                    updateRegistration(1, viewModelMBelowTextVal);


                    if (viewModelMBelowTextVal != null) {
                        // read viewModel.mBelowTextVal.get()
                        androidxDatabindingViewDataBindingSafeUnboxViewModelMBelowTextValGet = viewModelMBelowTextVal.get();
                    }
                }
        }
        // Each view is written only when its own mask matched, using the value read above.
        if ((dirtyFlags & 0xeL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.belowText, androidxDatabindingViewDataBindingSafeUnboxViewModelMBelowTextValGet);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.topText, androidxDatabindingViewDataBindingSafeUnboxViewModelMTopTextValGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.mTopTextVal
        flag 1 (0x2L): viewModel.mBelowTextVal
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
