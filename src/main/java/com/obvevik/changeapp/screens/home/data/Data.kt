/*
 * The payload of a block, where both text and src may be null.
 */
package com.obvevik.changeapp.screens.home.data

data class Data(val text:String?, val src:String?)
