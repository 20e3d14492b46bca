/*
 * Binds fragment_course_detail. mapBindings gathers the view tree into a five-slot array, and the
 * slots are passed to the abstract parent in its parameter order. The binding keeps the included
 * certificate binding in step for invalidation, pending checks, lifecycle owner and execution. A
 * long of dirty bits, read and written under the instance lock, records what must rebind:
 * invalidateAll and the include's change callback set bits, and executeBindings clears them.
 * setPercent only stores its value, and executeBindings only runs the include's pending work.
 */
package com.obvevik.changeapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.BR;
import com.obvevik.changeapp.R;

public class FragmentCourseDetailBindingImpl extends FragmentCourseDetailBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Five slots in all; slot 1 is the container holding the include, and slot 3 receives the
        // binding of layout_course_certificate instead of a view.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(1, 
            new String[] {"layout_course_certificate"},
            new int[] {3},
            new int[] {R.layout.layout_course_certificate});
        sViewsWithIds = new android.util.SparseIntArray();
        // Views with ids get fixed slots: courseHeader 2 and lessonRV 4. Slots 0 and 1 are the
        // CoordinatorLayout root and the ConstraintLayout cast in the constructor.
        sViewsWithIds.put(R.id.courseHeader, 2);
        sViewsWithIds.put(R.id.lessonRV, 4);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView1;

    public FragmentCourseDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentCourseDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; field 0 is btnQuestions, whose changes come
        // back through onFieldChange.
        super(bindingComponent, root, 1
            , (com.obvevik.changeapp.databinding.LayoutCourseCertificateBinding) bindings[3]
            , (android.view.View) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            );
        // Registers the include as a child of this binding so its changes and rebinds are tied to
        // this one.
        setContainedBinding(this.btnQuestions);
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // The two container tags are cleared once the views have been collected into the array.
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Runs after the super call has assigned btnQuestions, which invalidateAll dereferences;
        // earlier it would hit a null field.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the flag the mapping below lists for no variable; it marks a full rebind
                // without claiming btnQuestions or percent changed.
                mDirtyFlags = 0x4L;
        }
        // Cascades so the include rebinds all of its own views on the next pass.
        btnQuestions.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work means this binding has any bit set, or the include still has its own.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (btnQuestions.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Example: BR.percent with an Integer 75 stores 75 and returns true. Any other id returns
        // false, and a null value fails the unboxing cast with a NullPointerException.
        if (BR.percent == variableId) {
            setPercent((int) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPercent(int Percent) {
        // Only stores the value; no dirty bit is set and no rebind is requested.
        this.mPercent = Percent;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwards the owner so the include works against the same lifecycle as this binding.
        this.btnQuestions.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local field 0 is btnQuestions, the only field the constructor count registers.
            case 0 :
                return onChangeBtnQuestions((com.obvevik.changeapp.databinding.LayoutCourseCertificateBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBtnQuestions(com.obvevik.changeapp.databinding.LayoutCourseCertificateBinding BtnQuestions, int fieldId) {
        // Only a whole-object change (BR._all) sets bit 0x1; any other field id returns false and
        // leaves the flags untouched.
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
            // Clearing first means a change that arrives while the include binds sets a fresh bit
            // for the next pass.
            mDirtyFlags = 0;
        }
        // executeBindingsOn runs the include's pending bindings as part of this pass.
        executeBindingsOn(btnQuestions);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): btnQuestions
        flag 1 (0x2L): percent
        flag 2 (0x4L): null
    flag mapping end*/
}
