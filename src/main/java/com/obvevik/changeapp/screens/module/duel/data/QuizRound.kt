/*
 * Mutable record of one round: its questions, each player's answers, and the turn phase stored as
 * a QuizRoundState ordinal.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class QuizRound(
    var documentID: String="",
    var questions : MutableList<DuelQuestion> = mutableListOf(),
    var answersA : ArrayList<DuelUserAnswer> = arrayListOf(),
    var answersB : ArrayList<DuelUserAnswer> = arrayListOf(),
    var index : Int = 0,
    var state: Int = QuizRoundState.PlayerATurn.ordinal,
    var subject: Topic = Topic()
)
