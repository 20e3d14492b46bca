/*
 * Shows each question as a page of checkbox answer rows plus a next button, and remembers which
 * answers are checked at each position. bind clears the rows, then restores or seeds a map from
 * answer uuid to checked, and builds each row through createAnswer. Row toggles write into the
 * holder's current map and switch the button label between continue and skip. Pressing next saves
 * that map by position and reports it through onChange.
 */
package com.obvevik.changeapp.screens.module.questions.data

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.R
import java.util.SortedMap
import kotlin.ranges.coerceIn

class QuestionsAdapter(
    private val questions: List<Question>,
    private val onChange: (Int, last: Boolean, Map<String, Boolean>, String) -> Unit
) : RecyclerView.Adapter<QuestionsAdapter.VH>() {

    /**
     * Saved answer maps by adapter position. A position appears here only after its next button
     * was pressed, and later toggles on that holder change the saved map itself.
     */
    private val maps = HashMap<Int, SortedMap<String, Boolean>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_question_full, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(questions[position], position)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val question = view.findViewById<TextView>(R.id.questionText)
        private val answers: LinearLayout = view.findViewById(R.id.answerContainer)
        private val btnNext: Button = view.findViewById(R.id.btnNext)
        private val inflater = LayoutInflater.from(view.context)
        var answerMap: SortedMap<String, Boolean> = sortedMapOf()

        @SuppressLint("ClickableViewAccessibility")
        fun bind(mQuestion: Question, pos: Int) {
            question.text = mQuestion.text
            answers.removeAllViews()
            answerMap = maps[pos] ?: sortedMapOf()
            // An empty map means nothing was saved, so every answer uuid is seeded as false; a
            // question without answers keeps an empty map.
            val firstCreation = answerMap.isEmpty()
            mQuestion.answers?.forEach {
                if (firstCreation) answerMap[it.uuid] = false
                createAnswer(it)
            }
            btnNext.setText(if(answerMap.values.contains(true)) R.string.question_continue else R.string.question_skip)
            btnNext.setOnClickListener {
                maps[pos] = answerMap
                // For example, with 5 questions, pos 0 gives 2, and pos 4 gives 6, which is
                // clamped to 5.
                val nextPos = (pos + 2).coerceIn(1..questions.size)//pos + 2 geht es um position and um array size. da kann es immer um 1 verschoben sein
                // pos equals lastIndex only for the final question, so last is true there alone.
                onChange(nextPos, pos == questions.lastIndex, answerMap, mQuestion.uuid)
            }
        }

        private fun createAnswer(answer: Answer) {
            val answerView = inflater.inflate(R.layout.item_answer, answers, false)
            val checkBox = answerView.findViewById<CheckBox>(R.id.checkbox)
            val answerText = answerView.findViewById<TextView>(R.id.answerText)

            answerText.text = answer.text
            // A rebound row shows the selection its saved map holds.
            checkBox.isChecked = answerMap[answer.uuid] == true
            answerView.setOnClickListener {
                checkBox.toggle()
            }
            // This listener is set after isChecked, so restoring a row does not write to the map;
            // the row click also toggles through here.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                answerMap[answer.uuid] = isChecked
                btnNext.setText(if(answerMap.values.contains(true)) R.string.question_continue else R.string.question_skip)
            }
            answers.addView(answerView)
        }
    }
}
