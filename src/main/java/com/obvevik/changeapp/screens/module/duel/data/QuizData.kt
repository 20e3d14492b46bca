/*
 * Holds a list of topics and a list of duel questions as one value.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class QuizData(
        val quizTopics: List<Topic>,
        val questions: List<DuelQuestion>
)
