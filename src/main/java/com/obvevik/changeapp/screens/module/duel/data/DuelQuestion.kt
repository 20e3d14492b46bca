/*
 * A duel question with its answer options and the topic ids that decideQuestionSet filters on.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class DuelQuestion(
    val uuid: String = "",
    val text: String = "",
    val answers: List<DuelAnswer> = ArrayList(),
    val htmlExplanation: String = "",
    val quizTopics: List<String> = ArrayList(),
)
