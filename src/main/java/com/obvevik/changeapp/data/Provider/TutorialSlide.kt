/*
 * One tutorial page: an id for lookup, its position, and its text.
 */
package com.obvevik.changeapp.data.Provider

data class TutorialSlide(
    val id: String,
    val order: Int,
    val title: String,
    val description: String
)
