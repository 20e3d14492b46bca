/*
 * Supplies DiffUtil with the old and new lists of CombinedQuiz rows so a RecyclerView adapter can
 * animate only the rows that changed. Positions index directly into both lists, so each list must
 * stay unchanged while the diff is being calculated.
 */
package com.obvevik.changeapp.screens.module.duel.data

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows count as the same game by gameID; only state, roundIndex and expiry changes trigger a
 * rebind.
 */
class MyMatchesDiff(
        private val oldList: List<CombinedQuiz>,
        private val newList: List<CombinedQuiz>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].gameID == newList[newItemPosition].gameID
    }

    /**
     * DiffUtil calls this only for pairs that already matched by gameID. Any field outside the
     * four compared here, such as the opponent, can change without the row being rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        return old.gameID == new.gameID &&
                old.state == new.state &&
                old.roundIndex == new.roundIndex &&
                old.expired == new.expired
    }
}
