/*
 * Pairs an answer string with a selection flag; both parameters have defaults.
 */
package com.obvevik.changeapp.screens.module.questions.data

data class AnswerSelection(val answer: String = "", val selected: Boolean = false)
