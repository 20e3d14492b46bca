/*
 * Pushes the percent and course variables into the result screen. The badge and result text use
 * helpers that take percent together with the course or its badge. The percent text shows the
 * value followed by "%". Each setter stores its value, sets its own dirty bit under the instance
 * lock, notifies observers and requests a rebind. executeBindings copies and clears the bits, then
 * updates only the views whose inputs are dirty. No observable fields are registered, so
 * onFieldChange never reports a change.
 */
package com.obvevik.changeapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.BR;
import com.obvevik.changeapp.R;

public class FragmentQuestionResultBindingImpl extends FragmentQuestionResultBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts, so the include table is left null.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only resultTitle (4) and btnFinish (5) are looked up by id; slots 1 to 3 are the views
        // whose tags the constructor clears.
        sViewsWithIds.put(R.id.resultTitle, 4);
        sViewsWithIds.put(R.id.btnFinish, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentQuestionResultBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentQuestionResultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields: both variables are plain values and are watched through
        // their setters instead.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.Button) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        // Tags are cleared on the root and on the three views updated by executeBindings, once
        // they are in the array.
        this.badge.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.percent.setTag(null);
        this.resultText.setTag(null);
        setRootTag(root);
        // Runs after every field is assigned, so the first pass can write to all three target
        // views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the no-variable flag, which the 0x5 and 0x7 masks in executeBindings both
                // include, so a full pass updates every view.
                mDirtyFlags = 0x4L;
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
        // Example: BR.course with a ContractCourse sets mCourse and returns true; an unknown id
        // returns false and changes nothing.
        if (BR.percent == variableId) {
            setPercent((int) variable);
        }
        else if (BR.course == variableId) {
            setCourse((com.obvevik.changeapp.screens.module.course.data.ContractCourse) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPercent(int Percent) {
        this.mPercent = Percent;
        synchronized(this) {
            // Bit 0x1 marks percent; notifyPropertyChanged tells listeners of this binding, and
            // requestRebind schedules executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.percent);
        super.requestRebind();
    }
    @Override
    public void setCourse(@Nullable com.obvevik.changeapp.screens.module.course.data.ContractCourse Course) {
        // Accepts null; executeBindings then leaves courseBadge null and still calls both helpers.
        this.mCourse = Course;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.course);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so nothing is ever marked dirty from here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock so the rest of the pass works on a
            // snapshot; a setter called meanwhile sets a fresh bit for a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int percent = mPercent;
        com.obvevik.changeapp.screens.module.course.data.ContractCourse course = mCourse;
        java.lang.String stringValueOfPercent = null;
        java.lang.String courseBadge = null;
        // 0x7 covers percent, course and a full pass, so any dirty input enters this block.
        if ((dirtyFlags & 0x7L) != 0) {

                // 0x5 means percent or a full pass; for example, percent 80 gives "80%". A
                // course-only change skips the formatting.
                if ((dirtyFlags & 0x5L) != 0) {
                    // read String.valueOf(percent)
                    stringValueOfPercent = java.lang.String.valueOf(percent);
                    // read String.valueOf(percent) + "%"
                    stringValueOfPercent = stringValueOfPercent + "%";
                }
                // With a null course, courseBadge stays null.
                if(course != null) {
                    // read course.badge
                    courseBadge = course.getBadge();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Both helpers read percent and course data, so they rerun when either is dirty. On a
            // course-only change they use the stored mPercent.
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindCorrectBadge(this.badge, courseBadge, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindCustomCertText(this.resultText, percent, course);
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Guarded by 0x5 like the formatting, so on a course-only pass the null string is
            // never written and the text stays as it was.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.percent, stringValueOfPercent);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): percent
        flag 1 (0x2L): course
        flag 2 (0x4L): null
    flag mapping end*/
}
