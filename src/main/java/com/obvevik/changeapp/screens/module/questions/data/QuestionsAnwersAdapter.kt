/*
 * Shows a list of multiple-choice questions, one per row: each row first lists checkable answers
 * and then, once the solve button is pressed with at least one pick, a result panel with a right
 * or wrong icon, the correct answers and an HTML explanation. While a row is bound, its picks live
 * in a sorted map held by the holder. Pressing solve stores that map in the adapter's maps table,
 * so a rebound row gets its earlier picks back. Moving on always goes through onChange, which
 * receives a target position, the last flag, the picks and the question id.
 */
package com.obvevik.changeapp.screens.module.questions.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.R
import org.jetbrains.anko.backgroundColor
import java.util.HashMap
import java.util.SortedMap

class QuestionsAnwersAdapter(
    private val questions: List<Question>,
    private val onChange: (position: Int, last:Boolean, updatedAnswerMap: Map<String, Boolean>, questionUId: String) -> Unit
) : RecyclerView.Adapter<QuestionsAnwersAdapter.VH>() {
    /**
     * Picks stored per adapter position. A position gets an entry only when its solve button is
     * pressed, so an unsolved row is rebuilt with every answer unchecked.
     */
    val maps = HashMap<Int, SortedMap<String, Boolean>>()

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val question = view.findViewById<TextView>(R.id.questionText)
        private val answers = view.findViewById<LinearLayout>(R.id.answerContainer)

        val questionContainer: ViewGroup = view.findViewById(R.id.questionContainer)
        val btnSolve: Button = view.findViewById(R.id.btnSolve)
        val resultContainer: ViewGroup = view.findViewById(R.id.resultContainer)

        private val resultIcon: ImageView = view.findViewById(R.id.resultIcon)
        private val correctsContainer: ViewGroup = view.findViewById(R.id.correctsContainer)
        private val explanation: WebView = view.findViewById(R.id.tvExplanation)
        private val btnNext: Button = view.findViewById(R.id.btnNext)


        private val inflater = LayoutInflater.from(view.context)

        // Maps each answer uuid to its checked state for the bound question, ordered by uuid.
        var answerMap = sortedMapOf<String, Boolean>()

        // Holders are recycled, so every bind first puts the row back on the question panel and
        // rebuilds the answer views.
        fun bind(mQuestion: Question, pos: Int) {
            questionContainer.isVisible = true
            resultContainer.isVisible = false

            question.text = mQuestion.text
            answers.removeAllViews()
            // A saved map is reused as the same object, so later checkbox changes edit the stored
            // entry directly.
            answerMap = maps[pos] ?: sortedMapOf()

            val last = pos == questions.lastIndex
            // Only a fresh map is seeded with false for every answer. A saved map keeps its
            // earlier values.
            val createMap = answerMap.isEmpty()
            mQuestion.answers?.forEach {
                if (createMap)
                    answerMap[it.uuid] = false
                createAnswer(it, last)
            }
            // The label reads continue if any answer is checked; otherwise it is go-to-challenges
            // on the last row and skip elsewhere.
            btnSolve.setText(if (answerMap.values.contains(true))
                R.string.question_continue
            else if (last)
                R.string.go_to_challenges
            else R.string.question_skip)

            btnSolve.setOnClickListener {
                maps[pos] = answerMap
                // With no pick, the result screen is skipped. The target is (pos + 2) clamped to
                // 1..size; for example, with 5 questions, pos 0 gives 2 and pos 4 gives 6, which
                // is clamped to 5.
                if (answerMap.values.contains(true)) {
                    setupResultScreen(mQuestion, pos, last)
                    questionContainer.isVisible = false
                    resultContainer.isVisible = true
                } else
                    onChange((pos +2).coerceIn(1..questions.size), last, answerMap, mQuestion.uuid)
            }
        }

        // Tapping anywhere on the answer row toggles the checkbox. The checkbox listener writes
        // the new state into answerMap and relabels the solve button the same way bind does.
        private fun createAnswer(answer: Answer, last:Boolean) {
            val answerView = inflater.inflate(R.layout.item_answer, answers, false)
            val cb = answerView.findViewById<CheckBox>(R.id.checkbox)
            // An answer uuid missing from the map is shown unchecked.
            cb.isChecked = answerMap[answer.uuid] ?: false
            val tv = answerView.findViewById<TextView>(R.id.answerText)
            tv.text = answer.text

            answerView.setOnClickListener { cb.toggle() }

            cb.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                answerMap[answer.uuid] = isChecked
                btnSolve.setText(if (answerMap.values.contains(true))
                    R.string.question_continue
                else if (last)
                    R.string.go_to_challenges
                else R.string.question_skip)
            }
            answers.addView(answerView)
        }

        // The answer counts as right only when the sorted selected uuids exactly equal the sorted
        // correct uuids. For example, if a and c are correct and only a is picked, it is wrong. If
        // the question has no answers list, correctAnswers is null and never equals a list.
        fun setupResultScreen(mQuestion: Question, pos: Int, last:Boolean) {
            val correctAnswers = mQuestion.answers?.filter { it.correct }?.map { it.uuid }?.sorted()
            val selectedAnswers = answerMap.filter { it.value }.keys.sorted()

            val isCorrect = selectedAnswers == correctAnswers
            resultIcon.setImageResource(if (isCorrect) R.drawable.ic_answer_correct else R.drawable.ic_answer_wrong)

            correctsContainer.removeAllViews()
            mQuestion.answers?.filter { it.correct }?.forEach {
                val answerView = inflater.inflate(R.layout.item_answer_correct, correctsContainer, false)
                val tv = answerView.findViewById<TextView>(R.id.answerText)
                tv.text = it.text

                correctsContainer.addView(answerView)
            }

            // A missing explanation loads an empty page. The HTML goes in as text, so "#", "%" and
            // non-ASCII letters are not read as a data URL's escapes.
            explanation.loadDataWithBaseURL(null, mQuestion.htmlExplanation ?: "", "text/html", "UTF-8", null)
            // Makes the page background transparent so the row's own background shows through the
            // explanation.
            explanation.backgroundColor = Color.TRANSPARENT

            btnNext.setText(if (last)
                R.string.go_to_challenges
            else R.string.question_continue)

            // After notifying onChange, the holder switches back to the question panel, so it is
            // in question mode when it is reused.
            btnNext.setOnClickListener {
                onChange((pos +2).coerceIn(1..questions.size), last, answerMap, mQuestion.uuid)
                questionContainer.isVisible = true
                resultContainer.isVisible = false
            }
        }
    }

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(questions[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_question_answer, parent, false)
        return VH(view)
    }
}
