package com.obvevik.changeapp;

/**
 * Ids of the data-binding variables, as the checked-in bindings use them.
 */
public class BR {
  public static final int _all = 0;

  public static final int course = 1;

  public static final int percent = 2;
}
