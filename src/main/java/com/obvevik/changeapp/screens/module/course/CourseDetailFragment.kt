/*
 * Shows one course, chosen by the uuid passed through newInstance, together with its lessons and a
 * questions button. onCreateView reads the uuid and observes the course list from
 * CourseDetailViewModel. When the matching course arrives, it fills the header views, attaches the
 * shared lesson adapter and subscribes to that course's lessons through reObserve. Each lessons
 * delivery sets the questions click handler, and the ratio of correct answers sets the button's
 * percent. Lesson taps, locked taps and the questions button either hand navigation to
 * MainActivity.loadFragment or show a dialog.
 */
package com.obvevik.changeapp.screens.module.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.databinding.FragmentCourseDetailBinding
import com.obvevik.changeapp.helper.CustomDialog
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.course.data.CourseDetailViewModel
import com.obvevik.changeapp.screens.module.course.data.CourseLessonAdapter
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.questions.QuestionIntroFragment

class CourseDetailFragment : BaseFragment() {

    lateinit var viewModel: CourseDetailViewModel
    /**
     * Built with the fragment rather than with its view, so the same adapter and its click
     * callbacks are reattached to the RecyclerView on every course emission.
     */
    val mAdapter = CourseLessonAdapter(onClick = { lesson ->
        onLessonClicked(lesson)
    }, onLocked = {
       onLockedClicked()
    })
    override fun getToolbarTitle(): Int? = null
    var courseId = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val binding: FragmentCourseDetailBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_course_detail,
            container, false
        )
        val root = binding.root
        viewModel = ViewModelProviders.of(this).get(CourseDetailViewModel::class.java)

        arguments?.let {
            // A missing argument keeps the current courseId.
            courseId = it.getString(ARG_COURSE, null) ?: courseId
        }
        viewModel.getCourses().observe(viewLifecycleOwner, Observer { list ->
            if (list != null) {
                val course = list.firstOrNull { it?.uuid == courseId }
                // If no course matches the uuid, the emission leaves the screen unchanged.
                if (course != null) {
                    root.findViewById<TextView>(R.id.customTitleText).text = course.title
                    root.findViewById<TextView>(R.id.courseTitle).text = course.title
                    root.findViewById<TextView>(R.id.progress).text = "${course.progress} ${course.progressIndicator}"
                    ImageHelper.loadImage(root.context, course.image, root.findViewById<ImageView>(R.id.courseIv), ContextCompat.getDrawable(root.context, R.drawable.news_placeholder))
                    binding.btnQuestions.course = course
                    val lessonRV = root.findViewById<RecyclerView>(R.id.lessonRV)
                    lessonRV.adapter = mAdapter
                    lessonRV.layoutManager = LinearLayoutManager(lessonRV.context, RecyclerView.VERTICAL, false)
                    // A null or empty questions list hides the button, and the same flag is passed
                    // to the adapter.
                    val noQuestions = course.questions.isNullOrEmpty()
                    mAdapter.noQuestions(noQuestions)
                    root.findViewById<View>(R.id.btnQuestions).visibility = if (noQuestions) View.GONE else View.VISIBLE
                    // A lessons observer is attached on each courses emission through reObserve,
                    // which removes the one attached before, and every delivery replaces the
                    // adapter items and the questions click handler.
                    viewModel.getLessons(course.lessons).reObserve(viewLifecycleOwner, Observer { lessons ->
                        mAdapter.addItems(lessons)
                        root.findViewById<View>(R.id.btnQuestions).setOnClickListener {
                            // percent is read at click time, so it reflects the last course
                            // emission. At 86 or above the click does nothing, while -1 (no
                            // answers yet) opens the questions. The unlocked flag comes from the
                            // lessons of this delivery.
                            if (binding.btnQuestions.percent < 86) onQuestionsClicked(questionsUnlocked(lessons))
                        }
                    })

                    course.questions?.apply {
                        val answered = filter { it.userAnswerCorrect != null }
                        if (answered.isEmpty()) {
                            // -1 marks a course with no answered questions.
                            binding.btnQuestions.percent = -1
                        } else {
                            val correct = filter { it.userAnswerCorrect ?: false }
                            // The ratio is taken over all questions, answered or not, and then
                            // truncated: 10 questions with 3 correct give 30, and 3 questions with
                            // 2 correct give 66.
                            binding.btnQuestions.percent = (correct.size.toDouble() / this.size.toDouble() * 100).toInt()
                        }
                    }
                }
            }
        })

        return root
    }

    private fun onLessonClicked(lesson: InterfaceLesson) {
        (activity as? MainActivity)?.apply {
            loadFragment(
                LessonFragment.newInstance(lesson.uuid, lesson.title,
                fromCourse = true)
            )
        }
    }

    private fun onLockedClicked() {
        // The dialog is shown only while the fragment is attached to an activity.
        activity?.let { act ->
            CustomDialog(act, msg = R.string.lesson_wait_alert).show()
        }
    }

    fun onQuestionsClicked(unlocked: Boolean) {
        (activity as? MainActivity)?.apply {
            loadFragment(
                QuestionIntroFragment.newInstance(uuid = courseId, unlocked = unlocked)
            )
        }
    }
    /**
     * True only when every lesson has progressCurrent equal to progressMax and finishedInput set;
     * an empty list gives true.
     */
    fun questionsUnlocked(lessons: List<InterfaceLesson>) =
            lessons.firstOrNull { (it.progressCurrent != it.progressMax || !it.finishedInput)} == null

    // The LiveData reObserve attached its observer to last; getLessons gives a new one each time
    private var reObserved: LiveData<*>? = null

    // Removes the observers attached last first, so one lessons observer stays registered
    fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
        // removeObservers clears every observer of this owner on the earlier LiveData; on the
        // first call reObserved is null, so nothing is removed.
        reObserved?.removeObservers(owner)
        reObserved = this
        observe(owner, observer)
    }

    companion object {
        private const val ARG_COURSE = "ARG_COURSE"

        /**
         * The uuid is stored under ARG_COURSE and read back in onCreateView.
         */
        fun newInstance(uuid: String) = CourseDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COURSE, uuid)
            }
        }
    }
}
