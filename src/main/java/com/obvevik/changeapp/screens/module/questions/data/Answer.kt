/*
 * Holds one answer option, its correctness and its selected state.
 */
package com.obvevik.changeapp.screens.module.questions.data

data class Answer (
    val uuid: String,
    val text: String?,
    val correct: Boolean,
    val selected: Boolean
)
