/*
 * Binds fragment_duel_main. mapBindings collects fourteen slots, one of them the stats include's
 * binding, and the constructor reorders them into the parent's parameter list. Because the layout
 * has no variables, the binding mostly forwards invalidation, pending checks, lifecycle owner and
 * execution to the stats include. Its dirty bits are guarded by the instance lock: bit 0x1 is set
 * when the include reports a whole change, and bit 0x2 by invalidateAll. executeBindings clears
 * both and runs the include's pending work.
 */
package com.obvevik.changeapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.BR;
import com.obvevik.changeapp.R;

public class FragmentDuelMainBindingImpl extends FragmentDuelMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Fourteen slots; slot 1 is the LinearLayout holding the include, and slot 3 receives the
        // layout_duel_stats binding.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(1, 
            new String[] {"layout_duel_stats"},
            new int[] {3},
            new int[] {R.layout.layout_duel_stats});
        sViewsWithIds = new android.util.SparseIntArray();
        // Each id maps to a fixed slot from 2 to 13; for example btnDuel goes to slot 6 and ends
        // up as the first argument to the parent constructor.
        sViewsWithIds.put(R.id.containerPlay, 2);
        sViewsWithIds.put(R.id.overview, 4);
        sViewsWithIds.put(R.id.gl, 5);
        sViewsWithIds.put(R.id.btnDuel, 6);
        sViewsWithIds.put(R.id.btnStats, 7);
        sViewsWithIds.put(R.id.labelYourTurn, 8);
        sViewsWithIds.put(R.id.yourTurnRv, 9);
        sViewsWithIds.put(R.id.labelWaiting, 10);
        sViewsWithIds.put(R.id.theirTurnRv, 11);
        sViewsWithIds.put(R.id.labelFinished, 12);
        sViewsWithIds.put(R.id.finishedRv, 13);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public FragmentDuelMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentDuelMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field, containerStats. The arguments follow the parent's parameter
        // order rather than slot order: bindings[13] is finishedRv, the fifth argument.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[7]
            , (android.view.View) bindings[2]
            , (com.obvevik.changeapp.databinding.LayoutDuelStatsBinding) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[9]
            );
        // Ties the stats include to this binding so its changes and rebinds follow this one.
        setContainedBinding(this.containerStats);
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        // The tags on the two containers are cleared once they are captured in the array.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Runs after super has set containerStats, which invalidateAll calls into.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the mapping's no-variable flag, forcing a full pass.
                mDirtyFlags = 0x2L;
        }
        // The include is invalidated too, so its views refresh on the same pass.
        containerStats.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work means bits are set here or inside the stats include.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (containerStats.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // With no variables declared, any id returns true and nothing is stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The stats include uses the same lifecycle owner as this binding.
        this.containerStats.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local field 0 is containerStats, the only observed field.
            case 0 :
                return onChangeContainerStats((com.obvevik.changeapp.databinding.LayoutDuelStatsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContainerStats(com.obvevik.changeapp.databinding.LayoutDuelStatsBinding ContainerStats, int fieldId) {
        // Only BR._all sets bit 0x1; other field ids report no change.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing first lets a change that arrives during the pass set a bit for the next
            // one.
            mDirtyFlags = 0;
        }
        // Runs the include's pending bindings within this pass.
        executeBindingsOn(containerStats);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): containerStats
        flag 1 (0x2L): null
    flag mapping end*/
}
