/*
 * Lists duels that are waiting on the opponent, one row per CombinedQuiz, with the opponent's
 * name, a round label, the matchup score and an avatar. Tapping a row passes its gameID to
 * onClick. addItems diffs the old list against the new one before replacing the contents, so only
 * changed rows update.
 */
package com.obvevik.changeapp.screens.module.duel.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.fillDuelMatchup

import de.hdodenhof.circleimageview.CircleImageView

class TheirTurnAdapter(
    private val mItems: ArrayList<CombinedQuiz> = ArrayList(),
    val onClick: (String) -> Unit) : RecyclerView.Adapter<TheirTurnAdapter.VH>() {

    /**
     * Null is treated as an empty list and removes every row.
     */
    fun addItems(items: List<CombinedQuiz>?) {
        val newItems = items ?: ArrayList<CombinedQuiz>()
        // The diff must be computed before the clear, because MyMatchesDiff is handed mItems
        // itself. Afterwards it would compare the new list with itself.
        val result = DiffUtil.calculateDiff(MyMatchesDiff(mItems, newItems))
        mItems.clear()
        mItems.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: CircleImageView = view.findViewById(R.id.avatar)
        private val opponent: TextView = view.findViewById(R.id.opponent)
        private val status: TextView = view.findViewById(R.id.status)
        private val score: TextView = view.findViewById(R.id.score)

        fun bind(data: CombinedQuiz) {
            // The listener is re-set on each bind, so a recycled row reports the game it currently
            // shows.
            itemView.setOnClickListener { onClick(data.gameID) }

            opponent.text = data.opponent.name
            status.text = itemView.resources.getString(
                R.string.duel_theirturn_round, data.roundIndex + 1)
            fillDuelMatchup(data, score, avatar)
            // Strips every space from the text fillDuelMatchup put in score. For example, "2 : 1"
            // becomes "2:1".
            score.text = score.text.toString().replace(" ", "")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TheirTurnAdapter.VH {
        return VH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_duel_theirturn,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: TheirTurnAdapter.VH, position: Int) {
        holder.bind(mItems[position])
    }
}
