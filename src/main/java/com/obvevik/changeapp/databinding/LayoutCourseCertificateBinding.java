/*
 * Gives typed access to the layout_course_certificate views: course and certificate titles, a
 * badge, passed and failed labels with their checkmarks, a divider and line views, a barrier and a
 * next button. It carries two bindable variables, an int percent and a ContractCourse course.
 * FragmentCourseDetailBinding holds an instance of it as btnQuestions. The abstract setters are
 * implemented elsewhere, and the getters return the stored values. The static inflate and bind
 * factories build an instance through ViewDataBinding from the layout id.
 */
package com.obvevik.changeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.R;
import com.obvevik.changeapp.screens.module.course.data.ContractCourse;

public abstract class LayoutCourseCertificateBinding extends ViewDataBinding {
  /**
   * A ConstraintLayout Barrier that positions views from the edges of others and is never drawn.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ImageView certBadge;

  /**
   * The ConstraintLayout wrapping the certificate content, exposed as a typed field.
   */
  @NonNull
  public final ConstraintLayout certContainer;

  @NonNull
  public final TextView certCourseTitle;

  @NonNull
  public final TextView certFailed;

  @NonNull
  public final TextView certLabel;

  @NonNull
  public final TextView certPassed;

  @NonNull
  public final TextView certTitle;

  /**
   * A plain View, presumably an anchor for positioning, since no text or image is set on it here.
   */
  @NonNull
  public final View checkMarkCenter;

  @NonNull
  public final ImageView checkmarkFailed;

  @NonNull
  public final ImageView checkmarkPassed;

  @NonNull
  public final View divider;

  @NonNull
  public final View lineV;

  @NonNull
  public final ImageView nextButton;

  /**
   * Written only by the subclass's setPercent; getPercent returns it unchanged.
   */
  @Bindable
  protected int mPercent;

  /**
   * Set through setCourse and may be null if never set.
   */
  @Bindable
  protected ContractCourse mCourse;

  /**
   * Parameters follow field-name order. Several runs share a type, such as the four TextViews and
   * the two checkmark ImageViews, so a swapped argument would compile but wire the wrong view.
   */
  protected LayoutCourseCertificateBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Barrier barrier, ImageView certBadge, ConstraintLayout certContainer,
      TextView certCourseTitle, TextView certFailed, TextView certLabel, TextView certPassed,
      TextView certTitle, View checkMarkCenter, ImageView checkmarkFailed,
      ImageView checkmarkPassed, View divider, View lineV, ImageView nextButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barrier = barrier;
    this.certBadge = certBadge;
    this.certContainer = certContainer;
    this.certCourseTitle = certCourseTitle;
    this.certFailed = certFailed;
    this.certLabel = certLabel;
    this.certPassed = certPassed;
    this.certTitle = certTitle;
    this.checkMarkCenter = checkMarkCenter;
    this.checkmarkFailed = checkmarkFailed;
    this.checkmarkPassed = checkmarkPassed;
    this.divider = divider;
    this.lineV = lineV;
    this.nextButton = nextButton;
  }

  /**
   * Implemented by the concrete binding, which decides how the value reaches the views.
   */
  public abstract void setPercent(int percent);

  public int getPercent() {
    return mPercent;
  }

  /**
   * Counterpart of setPercent for the course variable.
   */
  public abstract void setCourse(ContractCourse course);

  public ContractCourse getCourse() {
    return mCourse;
  }

  @NonNull
  public static LayoutCourseCertificateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, the same as the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutCourseCertificateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutCourseCertificateBinding>inflateInternal(inflater, R.layout.layout_course_certificate, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutCourseCertificateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutCourseCertificateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the inflated view is standalone and must be
    // attached by the caller.
    return ViewDataBinding.<LayoutCourseCertificateBinding>inflateInternal(inflater, R.layout.layout_course_certificate, null, false, component);
  }

  public static LayoutCourseCertificateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutCourseCertificateBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Builds the binding over an already inflated view, looked up by the certificate layout id.
    return (LayoutCourseCertificateBinding)bind(component, view, R.layout.layout_course_certificate);
  }
}
