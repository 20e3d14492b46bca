/*
 * Mutable record of one question's selections and whether all of them matched.
 */
package com.obvevik.changeapp.screens.module.duel.data

import com.obvevik.changeapp.screens.module.questions.data.AnswerSelection

data class DuelUserAnswer(
    var answers: List<AnswerSelection> = ArrayList(),
    var question: String = "",
    var userAnswerCorrect: Boolean = false,
)
