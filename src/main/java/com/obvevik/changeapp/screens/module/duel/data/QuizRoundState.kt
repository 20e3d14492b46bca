/*
 * Turn phases of a round; QuizRound keeps the ordinal, so reordering entries changes what stored
 * states mean.
 */
package com.obvevik.changeapp.screens.module.duel.data

enum class QuizRoundState{
    PlayerATurn,
    PlayerBTurn,
    RoundOver
}
