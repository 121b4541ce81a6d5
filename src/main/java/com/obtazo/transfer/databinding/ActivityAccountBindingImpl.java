/*
 * Concrete binding for the account layout, which has no variables or expressions. A static table
 * gives each view with an id a slot number. mapBindings fills an array of views in those slots,
 * and the constructor passes them to the base class. The dirty-flag methods meet the binding
 * contract, but executeBindings only clears the flag.
 */
package com.obtazo.transfer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.transfer.R;

public class ActivityAccountBindingImpl extends ActivityAccountBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers index the array built by mapBindings. Slot 0 is the root LinearLayout, so
        // the toggles take slots 1 to 6 and the array holds 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toggleAccount, 1);
        sViewsWithIds.put(R.id.toggleStatus, 2);
        sViewsWithIds.put(R.id.toggleEmail, 3);
        sViewsWithIds.put(R.id.toggleSignOut, 4);
        sViewsWithIds.put(R.id.toggleChangePassword, 5);
        sViewsWithIds.put(R.id.toggleDeleteAccount, 6);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order. For example, bindings[5]
        // becomes toggleChangePassword and bindings[2] becomes toggleStatus.
        super(bindingComponent, root, 0
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[1]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[5]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[6]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[3]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[4]
            , (com.obtazo.transfer.viewcontrols.ToggleItem) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag. setRootTag then stores this binding on the root so a later bind()
        // call can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough because the layout has no variables to track.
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
            // There are no variables, so nothing is stored and every id returns true.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no change ever calls for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
