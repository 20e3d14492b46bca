/*
 * Gives typed access to the fragment_course_detail layout: the header view, the lesson
 * RecyclerView and the binding of the included certificate layout, plus one bindable int, percent.
 * The static inflate and bind factories build a concrete instance through ViewDataBinding from the
 * layout id. When no component is passed, they use DataBindingUtil's default component. The
 * subclass implements setPercent and the rebinding. This class only stores the value and returns
 * it from getPercent.
 */
package com.obvevik.changeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevik.changeapp.R;

public abstract class FragmentCourseDetailBinding extends ViewDataBinding {
  /**
   * A whole binding of the included certificate layout rather than a single view, so the included
   * views and variables are reached through its own fields.
   */
  @NonNull
  public final LayoutCourseCertificateBinding btnQuestions;

  @NonNull
  public final View courseHeader;

  @NonNull
  public final RecyclerView lessonRV;

  /**
   * Written only through the subclass's setPercent; getPercent returns it as stored.
   */
  @Bindable
  protected int mPercent;

  protected FragmentCourseDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LayoutCourseCertificateBinding btnQuestions, View courseHeader, RecyclerView lessonRV) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnQuestions = btnQuestions;
    this.courseHeader = courseHeader;
    this.lessonRV = lessonRV;
  }

  public abstract void setPercent(int percent);

  public int getPercent() {
    return mPercent;
  }

  @NonNull
  public static FragmentCourseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with DataBindingUtil's default component, so both
    // paths build the binding the same way.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCourseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentCourseDetailBinding>inflateInternal(inflater, R.layout.fragment_course_detail, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCourseDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCourseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the view is inflated standalone and the caller
    // must add it to a container.
    return ViewDataBinding.<FragmentCourseDetailBinding>inflateInternal(inflater, R.layout.fragment_course_detail, null, false, component);
  }

  public static FragmentCourseDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCourseDetailBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view that is already inflated; the layout id tells ViewDataBinding which binding to
    // build for it.
    return (FragmentCourseDetailBinding)bind(component, view, R.layout.fragment_course_detail);
  }
}
