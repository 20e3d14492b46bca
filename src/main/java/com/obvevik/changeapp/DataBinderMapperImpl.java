/*
 * Connects layout resource ids, root-view tags and binding objects for five data-binding layouts.
 * getDataBinder first turns a resource id into a local index from 1 to 5 through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then checks the root view's tag against that layout's
 * "layout/<name>_0" string before building the binding. getLayoutId goes the other way, from tag
 * to resource id, through InnerLayoutIdLookup, and convertBrIdToString turns variable ids back
 * into names. All three tables are static and filled once, and ids or tags that aren't listed give
 * null or 0 rather than an error.
 */
package com.obvevik.changeapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.databinding.FragmentCourseDetailBindingImpl;
import com.obvevik.changeapp.databinding.FragmentDuelMainBindingImpl;
import com.obvevik.changeapp.databinding.FragmentQuestionResultBindingImpl;
import com.obvevik.changeapp.databinding.LayoutCourseCertificateBindingImpl;
import com.obvevik.changeapp.databinding.LayoutDuelStatsBindingImpl;

import java.util.HashMap;

/**
 * Maps each data-binding layout, checked by its root tag "layout/<name>_0", to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean "not one of these layouts".
   */
  private static final int LAYOUT_FRAGMENTCOURSEDETAIL = 1;

  private static final int LAYOUT_FRAGMENTDUELMAIN = 2;

  private static final int LAYOUT_FRAGMENTQUESTIONRESULT = 3;

  private static final int LAYOUT_LAYOUTCOURSECERTIFICATE = 4;

  private static final int LAYOUT_LAYOUTDUELSTATS = 5;

  /**
   * Keyed by R.layout id with the local index as value; the capacity of 5 matches the five puts
   * below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_course_detail, LAYOUT_FRAGMENTCOURSEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_duel_main, LAYOUT_FRAGMENTDUELMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_question_result, LAYOUT_FRAGMENTQUESTIONRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_course_certificate, LAYOUT_LAYOUTCOURSECERTIFICATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_duel_stats, LAYOUT_LAYOUTDUELSTATS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id that isn't listed here, such as a layout without data binding, gets 0, skips the
    // whole block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is only read for a known layout; such a layout whose root has no tag fails with
      // RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCOURSEDETAIL: {
          // The constant is on the left of equals, so a tag that isn't a String just fails the
          // check and ends in the IllegalArgumentException, with the tag's text in the message.
          if ("layout/fragment_course_detail_0".equals(tag)) {
            return new FragmentCourseDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_course_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDUELMAIN: {
          if ("layout/fragment_duel_main_0".equals(tag)) {
            return new FragmentDuelMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_duel_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTQUESTIONRESULT: {
          if ("layout/fragment_question_result_0".equals(tag)) {
            return new FragmentQuestionResultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_question_result is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTCOURSECERTIFICATE: {
          if ("layout/layout_course_certificate_0".equals(tag)) {
            return new LayoutCourseCertificateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_course_certificate is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTDUELSTATS: {
          if ("layout/layout_duel_stats_0".equals(tag)) {
            return new LayoutDuelStatsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_duel_stats is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids missing from the lookup, because the lookup can only yield 1 to 5 and
    // each of those cases returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only merge-rooted layouts bind several views; none of these layouts is one.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 without touching the map.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/layout_duel_stats_0" gives R.layout.layout_duel_stats, while
    // "layout/layout_duel_stats_1" or any other string gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than the three in InnerBrLookup.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * A nested holder, so its static block runs only when sKeys is first used, that is, on the first
   * convertBrIdToString call.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.course, "course");
      sKeys.put(BR.percent, "percent");
    }
  }

  /**
   * The keys are the same tag strings getDataBinder compares against, so a renamed layout must be
   * changed in both places.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/fragment_course_detail_0", R.layout.fragment_course_detail);
      sKeys.put("layout/fragment_duel_main_0", R.layout.fragment_duel_main);
      sKeys.put("layout/fragment_question_result_0", R.layout.fragment_question_result);
      sKeys.put("layout/layout_course_certificate_0", R.layout.layout_course_certificate);
      sKeys.put("layout/layout_duel_stats_0", R.layout.layout_duel_stats);
    }
  }
}
