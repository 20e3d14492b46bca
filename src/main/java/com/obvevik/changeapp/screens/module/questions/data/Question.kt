/*
 * Holds a question with its answers, HTML explanation and the user's result; every field but uuid
 * is nullable.
 */
package com.obvevik.changeapp.screens.module.questions.data

data class Question(
    val uuid: String,
    val text: String?,
    val answers: List<Answer>?,
    val htmlExplanation: String?,
    val userAnswerCorrect: Boolean?,
    val finishedAt: String?
)
