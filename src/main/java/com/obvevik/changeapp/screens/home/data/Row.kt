/*
 * One row of a page layout, holding its columns in list order.
 */
package com.obvevik.changeapp.screens.home.data

data class Row(val uuid:String, val cols:List<Col>)
