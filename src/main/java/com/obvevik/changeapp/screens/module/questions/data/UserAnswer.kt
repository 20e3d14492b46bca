/*
 * Holds one answered question, with nullable correctness, chosen selections, course, lesson and
 * finish time.
 */
package com.obvevik.changeapp.screens.module.questions.data

data class UserAnswer(
    val question: String,
    var userAnswerCorrect: Boolean? = null,
    var answers: List<AnswerSelection>? = null,
    val course: String? = null,
    val lesson: String? = null,
    var finishedAt: String? = null
)
