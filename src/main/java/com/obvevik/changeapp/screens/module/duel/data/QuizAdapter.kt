package com.obvevik.changeapp.screens.module.duel.data

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.R

/**
 * One ViewPager2 page per duel question, its answers as toggle buttons. Every toggle reports the
 * page's full selection (answer uuid to selected). After showSolution the page shows the correct
 * answers green and wrongly chosen ones red.
 */
class QuizAdapter(
    private val questions: List<DuelQuestion>,
    private val onChange: (DuelQuestion, Map<String, Boolean>) -> Unit
) : RecyclerView.Adapter<QuizAdapter.VH>() {

    // Selections and solved state per position, so a rebound page shows what it showed before.
    private val selections = HashMap<Int, MutableMap<String, Boolean>>()
    private val solved = HashSet<Int>()
    private var touchAllowed = true

    fun setTouchAllowed(allowed: Boolean) {
        touchAllowed = allowed
    }

    /**
     * Marks the page of the given question as solved. The recorded answer wins over the page's own
     * selection when it belongs to that question; a page not laid out (vh null) is rebound.
     */
    fun showSolution(question: DuelQuestion, answer: DuelUserAnswer?, vh: VH?) {
        val pos = vh?.adapterPosition?.takeIf { it >= 0 } ?: questions.indexOfFirst { it.uuid == question.uuid }
        if (pos < 0) return
        if (answer != null && answer.question == questions[pos].uuid) {
            selections[pos] = answer.answers.associate { it.answer to it.selected }.toMutableMap()
        }
        solved.add(pos)
        if (vh != null) vh.bind(pos) else notifyItemChanged(pos)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val questionText: TextView = view.findViewById(R.id.quizQuestionText)
        private val answerContainer: LinearLayout = view.findViewById(R.id.quizAnswerContainer)
        private val blue = ColorStateList.valueOf(view.resources.getColor(R.color.duelBlue))
        private val white = ColorStateList.valueOf(view.resources.getColor(R.color.colorWhite))
        private val grey = ColorStateList.valueOf(view.resources.getColor(R.color.quizUnselected))
        private val green = ColorStateList.valueOf(view.resources.getColor(R.color.quizCorrect))
        private val red = ColorStateList.valueOf(view.resources.getColor(R.color.quizWrong))

        fun bind(pos: Int) {
            val question = questions[pos]
            val selection = selections.getOrPut(pos) { question.answers.associate { it.uuid to false }.toMutableMap() }
            questionText.text = question.text
            answerContainer.removeAllViews()
            question.answers.forEach { answer ->
                val button = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.item_duel_quiz_answer, answerContainer, false) as Button
                button.text = answer.text
                val selected = selection[answer.uuid] == true
                when {
                    pos in solved && answer.correct -> tint(button, green, white)
                    pos in solved && selected -> tint(button, red, white)
                    selected -> tint(button, blue, white)
                    else -> tint(button, grey, blue)
                }
                button.setOnClickListener {
                    if (touchAllowed && pos !in solved) {
                        selection[answer.uuid] = !selected
                        onChange(question, HashMap(selection))
                        bind(pos)
                    }
                }
                answerContainer.addView(button)
            }
        }

        private fun tint(button: Button, background: ColorStateList, text: ColorStateList) {
            button.backgroundTintList = background
            button.setTextColor(text)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_duel_quiz_question, parent, false))
    }

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(position)
    }
}
