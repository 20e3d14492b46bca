/*
 * Runs a quiz that shows one question per page in a ViewPager2, loading the questions from a
 * course or a lesson for each id found in the fragment arguments. onCreateView binds the views,
 * then viaCourse or viaLesson installs an adapter whose callback advances the pager, records the
 * answer in QuestionsViewModel and, after the last question, either shows the finish panel
 * (course) or sends the answers and opens ProcessingFragment (lesson). questionsSize is shared
 * state that the loading step must set before questionFormat can print a correct "n/total"
 * counter. Swiping is turned off, so pages change only through the adapter callbacks, the back
 * button and resetToFirst.
 */
package com.obvevik.changeapp.screens.module.questions

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.GlideApp
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.questions.data.QuestionsAdapter
import com.obvevik.changeapp.screens.module.questions.data.QuestionsAnwersAdapter
import com.obvevik.changeapp.screens.module.questions.data.QuestionsViewModel

class QuestionsFragment : BaseFragment() {

    internal lateinit var viewModel: QuestionsViewModel
    internal lateinit var pager : ViewPager2
    internal lateinit var mView: View
    /**
     * Holds the number of loaded questions; it stays 0 until viaCourse or viaLesson runs, so any
     * counter formatted earlier would read "x/0".
     */
    private var questionsSize = 0

    private lateinit var finishLayout: ViewGroup
    private lateinit var finishTitle: TextView
    private lateinit var badge: ImageView
    private lateinit var finishText: TextView
    private lateinit var btnCheck: Button
    private lateinit var btnFinish: Button

    override fun getToolbarTitle(): Int? = null

    companion object {
        private const val ARG_COURSE = "ARG_COURSE"
        private const val ARG_LESSON = "ARG_LESSON"

        /**
         * Both ids default to null; a null value is stored as is and read back as null, so the
         * matching loading path in onCreateView is skipped.
         */
        fun newInstance(courseId: String? = null, lessonId: String? = null) = QuestionsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COURSE, courseId)
                putString(ARG_LESSON, lessonId)
            }
        }

    }


    /**
     * The back button is wired only when a lesson id is present. On the first page it pops the
     * back stack; otherwise it steps back one page and rewrites the title, e.g. currentItem 2
     * becomes 1 and the title shows "2/total".
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.getString(ARG_LESSON, null)?.let{
            view?.findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
                    if (pager.currentItem == 0) {
                        fragmentManager?.popBackStack()
                    } else {
                        pager.currentItem = pager.currentItem - 1
                        val title = mView.findViewById<TextView>(R.id.customTitleText)
                        title?.text = questionFormat(pager.currentItem + 1)
                    }
                }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_questions, container, false)
        // The ViewModel is scoped to this fragment, so it keeps recorded answers across view
        // recreation of the same fragment instance.
        viewModel = ViewModelProviders.of(this).get(QuestionsViewModel::class.java)
        pager = mView.findViewById(R.id.questionsPager)
        finishLayout = mView.findViewById(R.id.finishLayout)
        finishTitle = mView.findViewById(R.id.finishTitle)
        badge = mView.findViewById(R.id.badge)
        finishText = mView.findViewById(R.id.finishText)
        btnCheck = mView.findViewById(R.id.btnCheck)
        btnFinish = mView.findViewById(R.id.btnFinish)

        btnCheck.setOnClickListener {
            resetToFirst()
        }
        btnFinish.setOnClickListener {
            showFinishScreen()
        }

        // If both ids are set, both loaders run; the lesson one runs second, so its adapter and
        // questionsSize replace the course ones.
        arguments?.getString(ARG_COURSE, null)?.let { courseId ->
            viaCourse(courseId)
        }
        arguments?.getString(ARG_LESSON, null)?.let { lessonId ->
            viaLesson(lessonId)
        }
        return mView
    }

    private fun viaCourse(courseId: String) {
        // When the course exists, its badge is loaded and shown fully desaturated (saturation 0
        // gives greyscale).
        val currentCourse = CourseRepository.getOneById(courseId)
        currentCourse?.let {
            viewModel.courseMeta = currentCourse
            GlideApp.with(this).load(it.badge).into(badge)
            val matrix = ColorMatrix()
            matrix.setSaturation(0F)
            badge.colorFilter = ColorMatrixColorFilter(matrix)
        }

        val questions = CourseRepository.getOneById(courseId)?.questions

        questions?.let { list ->
            questionsSize = list.size
            viewModel.initialize(list.map { it.uuid }, courseId)
            mView.findViewById<TextView>(R.id.customTitleText)?.setText(questionFormat(1))
            // The pager always moves forward by one page, regardless of number. The answer is
            // matched to its question by uuid; when no uuid matches, null is passed to
            // updateUserAnswer.
            val adapter = QuestionsAdapter(list) { number, finished, answer, questionId ->
                mView.findViewById<TextView>(R.id.customTitleText)?.text = questionFormat(number)
                pager.currentItem = pager.currentItem + 1
                val question = list.firstOrNull { it.uuid == questionId }
                viewModel.updateUserAnswer(question, answer)
                if (finished) {
                    finishQuestions()
                }
            }
            pager.adapter = adapter
            // Turns off swiping so the user cannot skip past a question without answering it
            // through the adapter.
            pager.isUserInputEnabled = false
        }
    }

    private fun viaLesson(lessonId: String) {
        // Shuffles the lesson's questions and keeps at most two, so questionsSize is 2, or fewer
        // when the lesson has fewer questions.
        val list = LessonsRepository.getOneById(lessonId)?.questions?.shuffled()?.take(2)
        list?.let {
            questionsSize = list.size
            viewModel.initialize(list.map { it.uuid }, lessonId = lessonId)
            mView.findViewById<TextView>(R.id.customTitleText)?.setText(questionFormat(1))
            val adapter = QuestionsAnwersAdapter(list) { number, finished, answer, questionId ->
                mView.findViewById<TextView>(R.id.customTitleText)?.text = questionFormat(number)
                pager.currentItem = pager.currentItem + 1
                val question = list.firstOrNull { it.uuid == questionId }
                viewModel.updateUserAnswer(question, answer)
                if (finished) {
                    sendLessonAnswers()
                }
            }
            pager.adapter = adapter
            pager.isUserInputEnabled = false
        }
    }

    internal fun finishQuestions() {
        val userAnswers = viewModel.userAnswers
        // With no recorded answers nothing changes and the pager stays visible.
        if (!userAnswers.isNullOrEmpty()) {
            pager.visibility = View.GONE
            mView.findViewById<TextView>(R.id.customTitleText)?.setText(R.string.question_finish_title)
            // Counts as answered every question whose recorded entry has a non-null correctness
            // value. E.g. 5 questions with 2 null entries gives "3 von 5".
            val unanswered = userAnswers.filter { it.userAnswerCorrect == null }
            val answered = questionsSize - unanswered.size
            finishTitle.text = getString(R.string.question_progress_prefix) + " $answered von $questionsSize" + " " + getString(R.string.question_progress_suffix)
            // The finish button appears only when no recorded entry is left unanswered.
            btnFinish.visibility = if (unanswered.size <= 0) View.VISIBLE else View.GONE
            finishLayout.visibility = View.VISIBLE
        }
    }

    internal fun sendLessonAnswers() {
        // Only entries with a correctness value are sent, so unanswered questions are dropped.
        val answers = viewModel.userAnswers.filter { it.userAnswerCorrect != null }
        viewModel.sendAnswers(answers)
        resetToFirst()
        val lessonId = arguments?.getString(ARG_LESSON, null)
        if (lessonId != null) (activity as? MainActivity)?.loadFragment(ProcessingFragment.newInstance(lessonId))
    }

    /**
     * Appends "%d/%d" to the localized prefix, e.g. cur 2 with 5 questions gives prefix + "2/5".
     */
    internal fun questionFormat(cur: Int) = String.format(getString(R.string.question_counter) + "%d/%d", cur, questionsSize)

    /**
     * Shared by the check button and sendLessonAnswers; jumps to page 0 without animation and
     * hides the finish panel.
     */
    private fun resetToFirst() {
        finishLayout.visibility = View.GONE
        mView.findViewById<TextView>(R.id.customTitleText)?.text = questionFormat(1)
        pager.setCurrentItem(0, false)
        pager.visibility = View.VISIBLE
    }

    private fun showFinishScreen() {
        finishLayout.visibility = View.GONE
        // The result screen is placed in R.id.container through the child fragment manager, so it
        // lives inside this fragment.
        childFragmentManager.beginTransaction().replace(R.id.container, QuestionResultFragment()).commit()
        mView.findViewById<TextView>(R.id.customTitleText)?.text = getString(R.string.question_done_title)
    }


}
