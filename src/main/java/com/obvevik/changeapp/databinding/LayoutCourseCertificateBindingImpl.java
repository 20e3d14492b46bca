/*
 * Binds the course-certificate layout to two variables, percent and course, whose changes are
 * tracked as bits in mDirtyFlags. Each setter stores its value, sets its bit, notifies observers
 * and schedules a rebind. executeBindings then takes and clears the flags under the lock, and
 * updates only the views whose inputs changed: text views from the course, and visibility and
 * badge helpers from percent. The constructor collects fifteen views from the inflated root in one
 * pass, passes fourteen to the parent and marks everything dirty, so the first pass sets every
 * view.
 */
package com.obvevik.changeapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.BR;
import com.obvevik.changeapp.R;

public class LayoutCourseCertificateBindingImpl extends LayoutCourseCertificateBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root (its id is the include's, btnQuestions); 1 to 14 are found by id, in
        // the order of the parent constructor.
        sIncludes = null;
        // Keys are view ids and values are slots in the array mapBindings fills; each slot must
        // match its bindings[] index in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.barrier, 1);
        sViewsWithIds.put(R.id.certBadge, 2);
        sViewsWithIds.put(R.id.certContainer, 3);
        sViewsWithIds.put(R.id.certCourseTitle, 4);
        sViewsWithIds.put(R.id.certFailed, 5);
        sViewsWithIds.put(R.id.certLabel, 6);
        sViewsWithIds.put(R.id.certPassed, 7);
        sViewsWithIds.put(R.id.certTitle, 8);
        sViewsWithIds.put(R.id.checkMarkCenter, 9);
        sViewsWithIds.put(R.id.checkmarkFailed, 10);
        sViewsWithIds.put(R.id.checkmarkPassed, 11);
        sViewsWithIds.put(R.id.divider, 12);
        sViewsWithIds.put(R.id.lineV, 13);
        sViewsWithIds.put(R.id.nextButton, 14);
    }
    // views
    @NonNull
    private final android.view.View mboundView0;

    public LayoutCourseCertificateBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the slot count: the root plus the fourteen ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private LayoutCourseCertificateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.Barrier) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.view.View) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.view.View) bindings[12]
            , (android.view.View) bindings[13]
            , (android.widget.ImageView) bindings[14]
            );
        // Keeps the root, then clears the layout tag that DataBinderMapperImpl checked. setRootTag
        // then records this binding on the root view.
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first pass with the full-rebind bit.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-rebind bit, and each mask in executeBindings (0x6, 0x5, 0x7)
                // includes it, so every block of views runs.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any setter or invalidateAll call until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids other than percent and course return false, signalling that the variable does not
        // belong to this layout.
        boolean variableSet = true;
        // Id 2 is percent and id 1 is course, as in BR.
        if (BR.percent == variableId) {
            // variable must be a non-null Integer here: null fails on unboxing, and any other type
            // fails the cast.
            setPercent((int) variable);
        }
        else if (BR.course == variableId) {
            // null is accepted and clears the course, but any type other than ContractCourse fails
            // the cast.
            setCourse((com.obvevik.changeapp.screens.module.course.data.ContractCourse) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPercent(int Percent) {
        // The value is written before the flag; executeBindings reads the flag under the lock and
        // then reads this field.
        this.mPercent = Percent;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.percent);
        // requestRebind only schedules a pass, so setter calls in a row share one executeBindings
        // with their bits ORed; for example, setPercent then setCourse leaves 0x3.
        super.requestRebind();
    }
    @Override
    public void setCourse(@Nullable com.obvevik.changeapp.screens.module.course.data.ContractCourse Course) {
        this.mCourse = Course;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.course);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing under the lock means a setter that runs during this pass sets
            // its bit for the next pass instead of having it lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int percent = mPercent;
        com.obvevik.changeapp.screens.module.course.data.ContractCourse course = mCourse;
        java.lang.String courseTitle = null;
        java.lang.String courseBadge = null;
        java.lang.String courseCertificateTitle = null;
        // 0x6 covers course and a full rebind.
        if ((dirtyFlags & 0x6L) != 0) {
                // With a null course, the title, badge and certificate title stay null, and the
                // text views below are set to no text.
                if(course != null) {
                    courseTitle = course.getTitle();
                    courseBadge = course.getBadge();
                    courseCertificateTitle = course.getCertificateTitle();
                }
        }
        // percent < 0 (not tried yet) shows the label and the arrow; 0..85 the failed, 86..100
        // the passed text and check mark.
        if ((dirtyFlags & 0x5L) != 0) {

            // Runs when percent changed or on a full rebind; these five views depend on percent
            // alone.
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindIdleVisibility(this.certLabel, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindIdleVisibility(this.nextButton, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindFailVisibility(this.certFailed, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindFailVisibility(this.checkmarkFailed, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindPassedVisibility(this.checkmarkPassed, percent, null);
        }
        // 0x7 matches any change. Example: setCourse alone gives 0x2, which runs this block and
        // both 0x6 blocks but not the 0x5 block.
        if ((dirtyFlags & 0x7L) != 0) {

            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindCorrectBadge(this.certBadge, courseBadge, percent);
            com.obvevik.changeapp.helper.BindingUtilitiesKt.bindPassedVisibility(this.certPassed, percent, courseCertificateTitle);
        }
        // The two title texts depend only on the course.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.certCourseTitle, courseTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.certTitle, courseCertificateTitle);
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
