/*
 * Holds one duel game's state, where roundIndex picks the current entry of rounds.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class CombinedQuiz(
    val gameID: String,
    val state: Int,
    val roundIndex: Int,
    val opponent: QuizPlayer,
    val iAmA: Boolean,
    val rounds: List<QuizRound>,
    val expired: Boolean,
)
