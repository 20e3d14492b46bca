/*
 * A column in a layout row, with its style classes and its blocks.
 */
package com.obvevik.changeapp.screens.home.data

data class Col(val uuid:String, val classes:List<String>, val blocks:List<Block>)
