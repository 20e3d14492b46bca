/*
 * One answer option of a duel question, marked correct or not.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class DuelAnswer(
    val uuid: String = "",
    val text: String = "",
    val correct: Boolean = false
)
