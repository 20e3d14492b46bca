/*
 * Shows the player's duels as rows of opponent, matchup score and play button, and reports a
 * tapped row's gameID to the caller. addItems diffs the new list against the held one, replaces
 * the held contents and dispatches the changes. VH.bind then fills each row from the shared mItems
 * list and the current user.
 */
package com.obvevik.changeapp.screens.module.duel.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.fillDuelMatchup
import de.hdodenhof.circleimageview.CircleImageView

class MyTurnAdapter(
    private val mItems: ArrayList<CombinedQuiz> = ArrayList(),
    private val onClick: (gameID: String) -> Unit
) : RecyclerView.Adapter<MyTurnAdapter.VH>() {

    /**
     * A null list counts as empty, so every row is removed. The diff runs against mItems itself,
     * not a copy, so calculateDiff must finish before mItems is cleared. Dispatching comes last,
     * once the adapter already reports the new contents.
     */
    fun addItems(items: List<CombinedQuiz>?) {
        val newItems = items ?: listOf()
        val result = DiffUtil.calculateDiff(MyMatchesDiff(mItems, newItems))
        mItems.clear()
        mItems.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_duel_yourturn, parent, false)
        return VH(view)
    }

    override fun getItemCount() = mItems.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(mItems[position])

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar = view.findViewById<CircleImageView>(R.id.avatar)
        private val opponent = view.findViewById<TextView>(R.id.opponent)
        private val score = view.findViewById<TextView>(R.id.score)
        private val btnPlay = view.findViewById<TextView>(R.id.btnPlay)
        private val expiredBadge = view.findViewById<ImageView>(R.id.expiredBadge)
        private val expiredText = view.findViewById<TextView>(R.id.expiredText)

        fun bind(data: CombinedQuiz) {
            // The listener is set again on every bind so that a recycled view reports the gameID
            // of the row it now shows, not an earlier one.
            itemView.setOnClickListener { onClick(data.gameID) }
            opponent.text = data.opponent.name
            fillDuelMatchup(data, score, avatar)
            // Reads back the score text (own : opponent), so this must run after fillDuelMatchup.
            // The row shows the own name, that text, then the opponent name.
            score.text = "${ownName()} ${score.text} ${data.opponent.name}"
            // The play button is hidden when state is 0 or the game has expired, and shown
            // otherwise.
            btnPlay.visibility = if (data.state == 0 || data.expired) View.GONE else View.VISIBLE
        }

        private fun ownName(): String {
            var ownName = ""
            // With no current user this returns an empty string, which leaves a leading space in
            // the score text. Anonymous users show their pseudonym, and all others show their
            // first and last name.
            ChAppManager.currentUser?.let { ownName = if (it.anonymous) it.pseudonym else "${it.firstName} ${it.lastName}" }
            return ownName
        }

    }
}
