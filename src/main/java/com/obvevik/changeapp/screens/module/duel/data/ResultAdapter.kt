/*
 * Shows one row per round of a single duel: the round number, its subject, three result dots for
 * the current player, three for the opponent, and turn buttons that appear only on the row of the
 * current round. addItems swaps in the whole quiz and redraws every row. onBindViewHolder passes
 * only the position, and VH.bind reads mData for that round. iAmA decides whether answersA or
 * answersB counts as the current player's side, and expired hides every button.
 */
package com.obvevik.changeapp.screens.module.duel.data

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.R

/**
 * mData may be null, and getItemCount then returns 0, so no row is bound until a quiz arrives.
 */
class ResultAdapter(
    private var mData: CombinedQuiz? = null,
    val onPlayClick: () -> Unit) : RecyclerView.Adapter<ResultAdapter.VH>() {

    /**
     * Passing null clears the list. There is no diff here, so every row is redrawn.
     */
    fun addItems(data: CombinedQuiz?) {
        mData = data
        notifyDataSetChanged()
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val roundNr: TextView = view.findViewById(R.id.roundNr)
        private val roundTopic: TextView = view.findViewById(R.id.roundTopic)
        private val q1Self = view.findViewById<View>(R.id.q1Self)
        private val q2Self = view.findViewById<View>(R.id.q2Self)
        private val q3Self = view.findViewById<View>(R.id.q3Self)
        private val q1Opp = view.findViewById<View>(R.id.q1Opp)
        private val q2Opp = view.findViewById<View>(R.id.q2Opp)
        private val q3Opp = view.findViewById<View>(R.id.q3Opp)
        private val btnMyTurn = view.findViewById<Button>(R.id.btnMyTurn)
        private val btnOppTurn = view.findViewById<Button>(R.id.btnOppTurn)
        private val oppTurnHidden = view.findViewById<Button>(R.id.btnOppHidden)
        /**
         * Both tints are resolved once per holder and reused on each bind.
         */
        private val red = ColorStateList.valueOf(itemView.resources.getColor(R.color.quizWrong))
        private val green = ColorStateList.valueOf(itemView.resources.getColor(R.color.quizCorrect))

        /**
         * pos is both the adapter position and the round index. getItemCount is 0 while rounds is
         * null, so this only runs once rounds is set.
         */
        fun bind(pos: Int) {
            mData?.apply {
                val round = rounds!![pos]
                roundNr.text = (pos + 1).toString()
                roundTopic.text = round.subject.name
                // Each side becomes a list of per-question results, one entry per answer given so
                // far.
                val resultA = round.answersA.map { it.userAnswerCorrect }
                val resultB = round.answersB.map { it.userAnswerCorrect }

                // If iAmA is true, the answersA results fill the "Self" dots and the answersB
                // results fill the "Opp" dots. If it is false, the sides swap.
                val myRes = if (iAmA) resultA else resultB
                val oppRes = if (iAmA) resultB else resultA
                // myEmpty and oppEmpty are true when that side has no answers yet. Its three dots
                // are then hidden instead of shown red.
                val myEmpty = myRes.isEmpty()
                val oppEmpty = oppRes.isEmpty()

                bindResultColor(q1Self, myRes, 0, myEmpty)
                bindResultColor(q2Self, myRes, 1, myEmpty)
                bindResultColor(q3Self, myRes, 2, myEmpty)

                bindResultColor(q1Opp, oppRes, 0, oppEmpty)
                bindResultColor(q2Opp, oppRes, 1, oppEmpty)
                bindResultColor(q3Opp, oppRes, 2, oppEmpty)

                // Holders are recycled, so all buttons are hidden first. Otherwise a row that once
                // showed the current round would keep its buttons.
                btnMyTurn.visibility = View.GONE
                btnOppTurn.visibility = View.GONE
                oppTurnHidden.visibility = View.GONE
                // Only the row whose position equals roundIndex goes on. For example, roundIndex 2
                // means only the third row can show buttons.
                if(pos != roundIndex) {
                    return
                }

                // round.state is compared with enum ordinals. Any other state leaves all three
                // buttons hidden.
                when (round.state) {
                    QuizRoundState.PlayerATurn.ordinal -> {
                        btnMyTurn.visibility = if (iAmA) View.VISIBLE else View.GONE
                        btnOppTurn.visibility = if (iAmA) View.GONE else View.VISIBLE
                        // Shown next to the play button when it is A's turn, the user is A, and
                        // the opponent has already answered all three questions of this round.
                        oppTurnHidden.visibility =
                            if (iAmA && oppRes.size == 3) View.VISIBLE else View.GONE
                    }
                    QuizRoundState.PlayerBTurn.ordinal -> {
                        btnMyTurn.visibility = if (iAmA) View.GONE else View.VISIBLE
                        btnOppTurn.visibility = if (iAmA) View.VISIBLE else View.GONE
                        oppTurnHidden.visibility =
                            if (!iAmA && oppRes.size == 3) View.VISIBLE else View.GONE
                    }
                }
                // The listener is re-set on every bind of the current row. The callback carries no
                // round, so the caller must know which round to play.
                btnMyTurn.setOnClickListener {
                    onPlayClick()
                }

                // Checked last, so an expired duel hides the buttons even when the state branch
                // just made them visible.
                if (expired) {
                    btnMyTurn.visibility = View.GONE
                    btnOppTurn.visibility = View.GONE
                    oppTurnHidden.visibility = View.GONE
                }
            }
        }

        /**
         * getOrNull yields null past the end of the list, so a missing or null answer is red and
         * only true is green. For example, [true, false] gives green, red, red. INVISIBLE keeps
         * the dot's space in the layout.
         */
        private fun bindResultColor(view: View, data: List<Boolean?>, i: Int, hide: Boolean): View {

            view.backgroundTintList = when (data.getOrNull(i)) {
                true -> green
                else -> red
            }
            view.visibility = if (hide) View.INVISIBLE else View.VISIBLE
            return view
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultAdapter.VH {
        return VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_duel_round, parent, false)
        )
    }

    override fun getItemCount(): Int = mData?.rounds?.size ?: 0

    override fun onBindViewHolder(holder: ResultAdapter.VH, position: Int) { holder.bind(position) }
}
