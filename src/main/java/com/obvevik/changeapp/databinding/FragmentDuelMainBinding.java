/*
 * Gives typed access to the views of the fragment_duel_main layout: two buttons, three
 * RecyclerViews, three labels, an overview text, a guideline, a play container and the binding of
 * the included stats layout. It declares no bindable variables, so it serves only as view lookup.
 * The subclass fills the fields from its mapped view array. The static inflate and bind factories
 * build an instance through ViewDataBinding from the layout id, using DataBindingUtil's default
 * component unless one is given.
 */
package com.obvevik.changeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevik.changeapp.R;

public abstract class FragmentDuelMainBinding extends ViewDataBinding {
  @NonNull
  public final Button btnDuel;

  @NonNull
  public final Button btnStats;

  @NonNull
  public final View containerPlay;

  /**
   * The binding of the included stats layout rather than a view; its own views are reached as its
   * fields.
   */
  @NonNull
  public final LayoutDuelStatsBinding containerStats;

  @NonNull
  public final RecyclerView finishedRv;

  /**
   * A ConstraintLayout Guideline, a positioning helper that is never drawn.
   */
  @NonNull
  public final Guideline gl;

  @NonNull
  public final TextView labelFinished;

  @NonNull
  public final TextView labelWaiting;

  @NonNull
  public final TextView labelYourTurn;

  @NonNull
  public final TextView overview;

  @NonNull
  public final RecyclerView theirTurnRv;

  @NonNull
  public final RecyclerView yourTurnRv;

  /**
   * Parameters follow field-name order, not screen order. Swapping two same-typed arguments, such
   * as labelWaiting and labelYourTurn, would still compile but wire the wrong views.
   */
  protected FragmentDuelMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnDuel, Button btnStats, View containerPlay, LayoutDuelStatsBinding containerStats,
      RecyclerView finishedRv, Guideline gl, TextView labelFinished, TextView labelWaiting,
      TextView labelYourTurn, TextView overview, RecyclerView theirTurnRv,
      RecyclerView yourTurnRv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDuel = btnDuel;
    this.btnStats = btnStats;
    this.containerPlay = containerPlay;
    this.containerStats = containerStats;
    this.finishedRv = finishedRv;
    this.gl = gl;
    this.labelFinished = labelFinished;
    this.labelWaiting = labelWaiting;
    this.labelYourTurn = labelYourTurn;
    this.overview = overview;
    this.theirTurnRv = theirTurnRv;
    this.yourTurnRv = yourTurnRv;
  }

  @NonNull
  public static FragmentDuelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, the same as calling the four-argument overload
    // with it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDuelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated view is added to root; otherwise root only supplies
    // layout params.
    return ViewDataBinding.<FragmentDuelMainBinding>inflateInternal(inflater, R.layout.fragment_duel_main, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDuelMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDuelMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the view is standalone and the caller attaches
    // it.
    return ViewDataBinding.<FragmentDuelMainBinding>inflateInternal(inflater, R.layout.fragment_duel_main, null, false, component);
  }

  public static FragmentDuelMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDuelMainBinding bind(@NonNull View view, @Nullable Object component) {
    // Builds the binding over a view that is already inflated, looked up by layout id.
    return (FragmentDuelMainBinding)bind(component, view, R.layout.fragment_duel_main);
  }
}
