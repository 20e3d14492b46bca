/*
 * Gives typed access to the fragment_question_result layout: a badge image, a finish button and
 * three text views. It carries two bindable variables, an int percent and a ContractCourse course.
 * The subclass implements both setters, marking dirty bits and requesting a rebind. The getters
 * return the stored values. The static inflate and bind factories build an instance through
 * ViewDataBinding from the layout id, using DataBindingUtil's default component unless one is
 * given.
 */
package com.obvevik.changeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.R;
import com.obvevik.changeapp.screens.module.course.data.ContractCourse;

public abstract class FragmentQuestionResultBinding extends ViewDataBinding {
  @NonNull
  public final ImageView badge;

  @NonNull
  public final Button btnFinish;

  @NonNull
  public final TextView percent;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final TextView resultTitle;

  /**
   * Set only through the subclass's setPercent, which also schedules a rebind.
   */
  @Bindable
  protected int mPercent;

  /**
   * May be null; the subclass's executeBindings checks for null before reading the badge.
   */
  @Bindable
  protected ContractCourse mCourse;

  /**
   * Arguments must follow this field-name order; the three TextViews share a type, so a swap would
   * compile but misassign them.
   */
  protected FragmentQuestionResultBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView badge, Button btnFinish, TextView percent,
      TextView resultText, TextView resultTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.badge = badge;
    this.btnFinish = btnFinish;
    this.percent = percent;
    this.resultText = resultText;
    this.resultTitle = resultTitle;
  }

  /**
   * Implementations store the value and mark it dirty, so the next bind pass updates the views
   * that read it.
   */
  public abstract void setPercent(int percent);

  public int getPercent() {
    return mPercent;
  }

  /**
   * Same contract as setPercent, for the course variable.
   */
  public abstract void setCourse(ContractCourse course);

  public ContractCourse getCourse() {
    return mCourse;
  }

  @NonNull
  public static FragmentQuestionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, the same as the four-argument overload called with
    // it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentQuestionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentQuestionResultBinding>inflateInternal(inflater, R.layout.fragment_question_result, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentQuestionResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentQuestionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the inflated view is standalone.
    return ViewDataBinding.<FragmentQuestionResultBinding>inflateInternal(inflater, R.layout.fragment_question_result, null, false, component);
  }

  public static FragmentQuestionResultBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentQuestionResultBinding bind(@NonNull View view, @Nullable Object component) {
    // Builds the binding over an existing view, looked up by layout id.
    return (FragmentQuestionResultBinding)bind(component, view, R.layout.fragment_question_result);
  }
}
