/*
 * Declares the three counter TextViews and the ways to get a binding for layout_duel_stats. Every
 * inflate overload ends in ViewDataBinding.inflateInternal with this layout id, and uses
 * DataBindingUtil's default component when none is passed. bind turns an existing view into a
 * binding through the mapper's lookup for this layout. Subclass constructors pass in views that
 * are already found, so the fields are set once and stay final.
 */
package com.obvevik.changeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obvevik.changeapp.R;

/**
 * Binding for R.layout.layout_duel_stats, the wins, draws and losses counters. FragmentDuelMainBinding
 * holds it as containerStats. This layout declares no data variables.
 */
public abstract class LayoutDuelStatsBinding extends ViewDataBinding {
  @NonNull
  public final TextView statDraws;

  @NonNull
  public final TextView statLosses;

  @NonNull
  public final TextView statWins;

  /**
   * _localFieldCount is the number of observed fields; LayoutDuelStatsBindingImpl passes 0.
   */
  protected LayoutDuelStatsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView statDraws, TextView statLosses, TextView statWins) {
    super(_bindingComponent, _root, _localFieldCount);
    this.statDraws = statDraws;
    this.statLosses = statLosses;
    this.statWins = statWins;
  }

  @NonNull
  public static LayoutDuelStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout params and the view is not added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutDuelStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutDuelStatsBinding>inflateInternal(inflater, R.layout.layout_duel_stats, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutDuelStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutDuelStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent: the view is inflated without a container's layout params and is never attached.
    return ViewDataBinding.<LayoutDuelStatsBinding>inflateInternal(inflater, R.layout.layout_duel_stats, null, false, component);
  }

  public static LayoutDuelStatsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutDuelStatsBinding bind(@NonNull View view, @Nullable Object component) {
    // Goes through getDataBinder for R.layout.layout_duel_stats, so the view must carry the tag
    // "layout/layout_duel_stats_0", or an IllegalArgumentException is thrown.
    return (LayoutDuelStatsBinding)bind(component, view, R.layout.layout_duel_stats);
  }
}
