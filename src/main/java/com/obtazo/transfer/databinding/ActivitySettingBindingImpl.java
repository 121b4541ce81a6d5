/*
 * Implements the settings binding. A static table maps each view ID to a slot in the array that
 * mapBindings fills, and the constructor hands those slots to the parent's fields. The layout
 * binds no variables and watches no observables, so its one dirty bit only marks the initial pass,
 * and executeBindings just clears it.
 */
package com.obtazo.transfer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;

public class ActivitySettingBindingImpl extends ActivitySettingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The values are array indices. Index 0 is left for the root ScrollView, which is why
        // mapBindings is asked for 11 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toggleAccount, 1);
        sViewsWithIds.put(R.id.toggleSignIn, 2);
        sViewsWithIds.put(R.id.toggleStatus, 3);
        sViewsWithIds.put(R.id.toggleReceivedList, 4);
        sViewsWithIds.put(R.id.toggleConnectTo, 5);
        sViewsWithIds.put(R.id.txtInAppPurchase, 6);
        sViewsWithIds.put(R.id.toggleRemoveAdv, 7);
        sViewsWithIds.put(R.id.toggleExploreNeroProducts, 8);
        sViewsWithIds.put(R.id.toggleInfo, 9);
        sViewsWithIds.put(R.id.toggleFeedback, 10);
    }
    // views
    @NonNull
    private final android.widget.ScrollView rootScrollView;

    public ActivitySettingBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivitySettingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable slots. The arguments follow the parent constructor's order, not the index
        // order: for example toggleConnectTo is index 5 but comes second.
        super(bindingComponent, root, 0
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[1]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[5]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[8]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[10]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[9]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[4]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[7]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[2]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[3]
            , (android.widget.TextView) bindings[6]
            );
        this.rootScrollView = (android.widget.ScrollView) bindings[0];
        this.rootScrollView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag this layout has, so invalidating means just "one pass
                // pending".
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
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is registered, so no field change ever asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There are no values to push, so a pass only resets the pending flag that
            // hasPendingBindings reports.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
