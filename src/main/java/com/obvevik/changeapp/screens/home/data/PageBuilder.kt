/*
 * The root of a nested page layout, where rows hold columns and columns hold blocks.
 */
package com.obvevik.changeapp.screens.home.data

data class PageBuilder(val rows:List<Row>)
