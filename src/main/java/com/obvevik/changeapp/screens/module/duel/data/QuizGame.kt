/*
 * Two-player duel record; lastPlayed defaults to the time the object is created unless it is
 * given.
 */
package com.obvevik.changeapp.screens.module.duel.data

import com.obvevik.changeapp.screens.contact.data.ContractContact

data class QuizGame(
    val documentID: String = "",
    val actualRoundIndex : Int = 0,
    val playerA: ContractContact = ContractContact(),
    val playerB: ContractContact = ContractContact(),
    val quizRounds: MutableList<String> = mutableListOf(),
    val lastPlayed: Long = System.currentTimeMillis()
)
{
    /**
     * True when the id equals the uuid of either player.
     */
    fun hasUser(id: Int): Boolean = playerA.uuid == id || playerB.uuid == id

}
