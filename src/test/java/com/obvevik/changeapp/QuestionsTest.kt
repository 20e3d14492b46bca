/*
 * Tests the questions of a course, from the intro through the pages to the result, and the
 * questions of a lesson, each time checking what answers the server stores. course() opens the
 * course screen and waits until the repository matches a fresh copy from the server, so state from
 * an earlier test's account can't pass the checks. page() finds the page that the ViewPager2
 * shows, answer() ticks answers by their text and presses a button, and result() finishes and
 * waits for a percentage. The helpers depend on that order: a page must be bound before answer()
 * can click its rows. One test binds the questions adapter in a bare RecyclerView to check that
 * saved answers return when a page is bound again.
 */
package com.obvevik.changeapp

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.course.CourseDetailFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.questions.QuestionIntroFragment
import com.obvevik.changeapp.screens.module.questions.QuestionsFragment
import com.obvevik.changeapp.screens.module.questions.data.Answer
import com.obvevik.changeapp.screens.module.questions.data.Question
import com.obvevik.changeapp.screens.module.questions.data.QuestionsAdapter
import com.obvevik.changeapp.screens.module.questions.data.UserAnswer
import com.obvevik.changeapp.TestSupport.shown
import com.obvevik.changeapp.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A course's questions from the intro to the result, and a lesson's questions; what the server receives. */
@RunWith(RobolectricTestRunner::class)
class QuestionsTest {
    @Before fun setUp() = TestSupport.startServer()
    @After fun close() = TestSupport.closeMain()

    /**
     * The fragment currently in the main frame; !! throws if the frame is empty.
     */
    private fun top(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.frame_container)!!
    private fun screen(main: MainActivity) = top(main).requireView()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The course's screen as its row or link opens it, once it shows this account's state (not the last one's). */
    private fun course(main: MainActivity): View {
        // single throws unless the server lists exactly one course for this account.
        val fresh = RetroClient.getInstance().courses.blockingFirst().single()
        main.loadFragment(CourseDetailFragment.newInstance("course-1"), tag = "popStop")
        // Both conditions must hold: a repository still holding the previous account's course, or
        // a list not yet bound, would make later checks read stale state.
        waitFor("the course") { CourseRepository.getOneById("course-1") == fresh && top(main).view?.let { shown(it.findViewById(R.id.lessonRV)).contains("Klar formulieren") } == true }
        return screen(main)
    }

    private fun page(questions: View): View {
        val pager = questions.findViewById<ViewPager2>(R.id.questionsPager)
        var page: View? = null
        waitFor("the question's page") {
            shown(questions)
            // The ViewPager2's first child is its inner RecyclerView. The page at the current
            // position is null until bound, so the wait repeats the lookup.
            page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView
            page != null
        }
        return page!!
    }

    /** Ticks the answers with these texts on the question shown, then its button [go]. */
    private fun answer(questions: View, vararg answers: String, go: Int = R.id.btnNext): View {
        val page = page(questions)
        val rows = page.findViewById<ViewGroup>(R.id.answerContainer)
        (0 until rows.childCount).map { rows.getChildAt(it) }.filter { text(it, R.id.answerText) in answers }.forEach { it.performClick() }
        page.findViewById<View>(go).performClick()
        return page
    }

    /** The result shown under the questions, once its percent reads [percent]. */
    private fun result(questions: View, percent: String): View {
        // Finishing shows the result inside container, and the wait on the percent ensures it has
        // been filled in.
        questions.findViewById<View>(R.id.btnFinish).performClick()
        val result = questions.findViewById<View>(R.id.container)
        waitFor("the result") { result.findViewById<TextView>(R.id.percent)?.text.toString() == percent }
        return result
    }

    /**
     * Maps each course question's uuid to whether the server recorded its answer as correct. The
     * value is null where nothing was answered.
     */
    private fun courseAnswers() = RetroClient.getInstance().courses.blockingFirst().single().questions!!.associate { it.uuid to it.userAnswerCorrect }

    @Test fun rightAnswersPassAndTheBoxShowsTheCertificate() {
        val email = TestSupport.register("passing")
        TestSupport.signIn(email)
        val api = RetroClient.getInstance()
        // Finishing both lessons and all three challenges on the server before the app starts
        // leaves the course ready for its questions, so the intro's start button must be enabled.
        listOf("les-1", "les-2").forEach { api.setInputFinished(it, "2024-06-01T10:00:00Z").blockingFirst() }
        listOf("cha-1", "cha-2", "cha-3").forEach { api.setUserProgress(it, "2024-06-01T10:00:00Z", "2024-06-01T11:00:00Z", true).execute() }
        val main = TestSupport.startMain(email = email)
        val lessons = course(main).findViewById<RecyclerView>(R.id.lessonRV)
        waitFor("the lessons done") { (0..1).all { lessons.getChildAt(it)?.findViewById<View>(R.id.checkmarkPassed)?.visibility == View.VISIBLE } }
        screen(main).findViewById<View>(R.id.btnQuestions).performClick()
        waitFor("the intro") { top(main) is QuestionIntroFragment }
        val intro = screen(main)
        assertTrue(intro.findViewById<View>(R.id.btnStart).isEnabled)
        intro.findViewById<View>(R.id.btnStart).performClick()

        waitFor("the questions") { top(main) is QuestionsFragment }
        val questions = screen(main)
        answer(questions, "Nachfragen")
        answer(questions, "Eine")
        // The third question counts as right only with both of its correct answers ticked.
        answer(questions, "Das Anliegen", "Eine klare Bitte")
        val result = result(questions, "100%")
        assertEquals("Bestanden!", text(result, R.id.resultTitle))
        assertEquals("Glückwunsch! Du hast das Zertifikat „Kommunikation im Team“ erreicht.", text(result, R.id.resultText))
        // The badge is fully opaque after a pass, against 0.6 after a failure in the next test.
        assertEquals(1f, result.findViewById<ImageView>(R.id.badge).alpha)
        waitFor("the answers at the server") { courseAnswers() == mapOf("cq-1" to true, "cq-2" to true, "cq-3" to true) }

        assertEquals("Zurück zum Kurs", text(result, R.id.btnFinish))
        result.findViewById<View>(R.id.btnFinish).performClick()
        waitFor("the course passed") { top(main).view?.findViewById<View>(R.id.certPassed)?.visibility == View.VISIBLE }
        assertEquals("100 % richtig – Kommunikation im Team", text(screen(main), R.id.certPassed))
        screen(main).findViewById<View>(R.id.btnQuestions).performClick()   // passed: no more questions
        assertTrue(top(main) is CourseDetailFragment)
    }

    @Test fun skippedQuestionHoldsTheResultBackIncompleteAnswerFailsAndTriesRunOut() {
        val main = TestSupport.startMain(email = TestSupport.register("failing"))
        course(main)
        main.loadFragment(QuestionsFragment.newInstance("course-1"))   // as the intro's start opens them
        waitFor("the questions") { top(main) is QuestionsFragment }
        val questions = screen(main)
        answer(questions, "Nachfragen")
        // A page with nothing ticked offers a skip instead of next, so the second question is
        // skipped on the next line.
        assertEquals("Überspringen", text(page(questions), R.id.btnNext))
        answer(questions)
        answer(questions, "Das Anliegen")
        // With one question skipped, the count reads 2 of 3 and finishing is hidden until all are
        // answered.
        assertEquals("Du hast 2 von 3 Fragen beantwortet.", text(questions, R.id.finishTitle))
        assertEquals(View.GONE, questions.findViewById<View>(R.id.btnFinish).visibility)

        // Checking goes back to the first question. There the first and third are passed over and
        // keep their saved answers, while the second gets "Eine".
        questions.findViewById<View>(R.id.btnCheck).performClick()
        assertEquals("Frage 1/3", text(questions, R.id.customTitleText))
        answer(questions)
        answer(questions, "Eine")
        answer(questions)
        // The third answer lacks "Eine klare Bitte", so 2 of 3 are right, and 2/3 of 100 shows as
        // 66% with the fraction cut off.
        val result = result(questions, "66%")
        assertEquals("Leider nicht bestanden", text(result, R.id.resultTitle))
        // The result text reports two tries left.
        assertEquals("Für das Zertifikat „Kommunikation im Team“ hat es noch nicht gereicht. Du hast noch 2 Versuche.", text(result, R.id.resultText))
        assertEquals(0.6f, result.findViewById<ImageView>(R.id.badge).alpha)
        waitFor("the answers at the server") { courseAnswers() == mapOf("cq-1" to true, "cq-2" to true, "cq-3" to false) }

        result.findViewById<View>(R.id.btnFinish).performClick()
        waitFor("the course failed") { top(main).view?.findViewById<View>(R.id.certFailed)?.visibility == View.VISIBLE }
        assertEquals("66 % richtig – noch nicht bestanden", text(screen(main), R.id.certFailed))

        // the last tries used up, the intro says so and stays closed
        var n = 0
        // Sends one wrong answer per loop, each with a different finishing time, until the server
        // answers 409. check throws if the ninth send still gets no 409, which bounds the loop.
        while (RetroClient.getInstance().sendUserAnswers(listOf(UserAnswer("cq-1", false, course = "course-1", finishedAt = "2024-06-0${++n}T10:00:00Z"))).blockingFirst().code() != 409) check(n < 9)
        course(main).findViewById<View>(R.id.btnQuestions).performClick()
        waitFor("the intro") { top(main) is QuestionIntroFragment }
        // With no tries left the start button stays disabled.
        assertFalse(screen(main).findViewById<View>(R.id.btnStart).isEnabled)
        // The intro text goes into the WebView through loadDataWithBaseURL, and the shadow keeps
        // the last data passed, which must include the unreachable notice.
        assertTrue(shadowOf(screen(main).findViewById<WebView>(R.id.introText)).lastLoadDataWithBaseURL.data.contains("nicht mehr erreichbar"))
    }

    @Test fun questionBoundAgainShowsTheAnswersItSaved() {
        // One question with two answers, of which only the first is correct. The callback does
        // nothing, since only the binding is tested.
        val adapter = QuestionsAdapter(listOf(Question("q", "Wie?", listOf(Answer("a", "So", true, false), Answer("b", "Anders", false, false)), null, null, null))) { _, _, _, _ -> }
        // With no item animator, notifyItemChanged rebinds the row in place, so rows(list)[0] is
        // the rebound page.
        val list = RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context); itemAnimator = null; this.adapter = adapter }
        // The box is looked up again on each call, so after the rebind it is the view as bound
        // anew.
        fun box() = TestSupport.rows(list)[0].findViewById<ViewGroup>(R.id.answerContainer).getChildAt(0).findViewById<CheckBox>(R.id.checkbox)
        box().performClick()
        // Pressing next after the tick is what should save the answer that the rebind below must
        // show again.
        TestSupport.rows(list)[0].findViewById<View>(R.id.btnNext).performClick()
        adapter.notifyItemChanged(0)   // as a page scrolled back in is bound again
        assertTrue(box().isChecked)
    }

    @Test fun lessonQuestionsShowTheSolutionAndSendOnlyWhatWasAnswered() {
        val main = TestSupport.startMain(email = TestSupport.register("lesson"))
        waitFor("the lessons") { LessonsRepository.getOneById("les-1") != null }
        main.loadFragment(QuestionsFragment.newInstance(lessonId = "les-1"))   // as the lesson's last step opens them
        waitFor("the questions") { top(main) is QuestionsFragment }
        val questions = screen(main)
        assertEquals("Frage 1/2", text(questions, R.id.customTitleText))
        // The page's question is matched by its text, so the test doesn't assume the order in
        // which the lesson lists its questions.
        val first = LessonsRepository.getOneById("les-1")!!.questions!!.single { it.text == text(page(questions), R.id.questionText) }
        val page = answer(questions, "Nachfragen", "Sofort", go = R.id.btnSolve)   // half of one question's answer, or the other's wrong one
        // The wrong icon must come from exactly the drawable resource the code names.
        assertEquals(R.drawable.ic_answer_wrong, shadowOf(page.findViewById<ImageView>(R.id.resultIcon).drawable).createdFromResId)
        // After solving, the page lists the correct answers' texts in the question's order.
        assertEquals(first.answers!!.filter { it.correct }.map { it.text }, shown(page.findViewById(R.id.correctsContainer)))
        page.findViewById<View>(R.id.btnNext).performClick()

        assertEquals("Frage 2/2", text(questions, R.id.customTitleText))
        // The last lesson question's solve button leads on to the challenges.
        assertEquals("Zu den Challenges", text(page(questions), R.id.btnSolve))
        // Solving with nothing ticked leaves this question unanswered, and the app moves on to the
        // processing.
        answer(questions, go = R.id.btnSolve)
        waitFor("the processing") { top(main) is ProcessingFragment }
        waitFor("the answer at the server") {
            // Only the first question shown may be stored, as false. The other lesson questions
            // keep null, since only answered ones are sent.
            RetroClient.getInstance().lessons.execute().body()!!.first { it.uuid == "les-1" }.questions!!.associate { it.uuid to it.userAnswerCorrect } ==
                    mapOf("lq-1" to null, "lq-2" to null, first.uuid to false)
        }
    }
}
