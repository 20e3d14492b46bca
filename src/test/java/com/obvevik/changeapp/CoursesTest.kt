/*
 * Tests the course screens of the main activity, plus the lesson adapter on its own. The screen
 * tests move through the app by bottom-navigation index and tab index, then poll with waitFor
 * until the fragment in frame_container, read through top, and its rows match. The certificate
 * tests post answers through the API client, then check the saved PDF in the files directory and
 * the mail entry in the server's outbox. CourseViewModel and CourseRepository are also used
 * directly, without a screen.
 */
package com.obvevik.changeapp

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.Status
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.aboutme.CertCollectionFragment
import com.obvevik.changeapp.screens.aboutme.CertDisplayFragment
import com.obvevik.changeapp.screens.module.course.CourseDetailFragment
import com.obvevik.changeapp.screens.module.course.CoursesFragment
import com.obvevik.changeapp.screens.module.course.data.ContractCourse
import com.obvevik.changeapp.screens.module.course.data.CourseDetailViewModel
import com.obvevik.changeapp.screens.module.course.data.CourseLessonAdapter
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.course.data.CourseViewModel
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.questions.QuestionIntroFragment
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Courses: the list, a course with its lessons and certificate box, and the profile's certificates. */
@RunWith(RobolectricTestRunner::class)
class CoursesTest {
    @Before fun setUp() = TestSupport.startServer()
    @After fun close() = TestSupport.closeMain()

    /**
     * The fragment now in the main container; !! fails the test at once if nothing is loaded.
     */
    private fun top(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.frame_container)!!
    private fun screen(main: MainActivity) = top(main).requireView()
    /**
     * Visibility of each id in the given order, compared against lists such as VISIBLE, GONE,
     * GONE.
     */
    private fun visibility(v: View, vararg ids: Int) = ids.map { v.findViewById<View>(it).visibility }

    @Test fun courseOpensWithLessonsAndCertificateBoxAndALessonInCourseMode() {
        // A newly registered member has no answers or finished lessons, which the box and overlay
        // checks below rely on.
        val main = TestSupport.startMain(email = TestSupport.register("courses"))
        // Index 1 of the bottom navigation holds the learn tabs; tab 0 of those is the course
        // list.
        main.bottomNavigation.getChildAt(1).performClick()
        waitFor("the learn tabs") { main.modulesFragment.view?.findViewById<TabLayout>(R.id.tabLayout)?.tabCount == 3 }
        main.modulesFragment.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.view.performClick()
        // A lambda so every call looks the fragment and its list up again instead of holding a
        // view that may be rebuilt.
        val list = { main.modulesFragment.childFragmentManager.fragments.first { it is CoursesFragment }.requireView().findViewById<RecyclerView>(R.id.coursesRV) }
        // The single course row: number, title, progress and lesson count.
        waitFor("the courses") { shown(list()) == listOf("Kurs 1", "Grundkurs Kommunikation", "0 %", "2 Lessons") }
        list().getChildAt(0).performClick()
        waitFor("the course") { top(main) is CourseDetailFragment }
        val lessons = { screen(main).findViewById<RecyclerView>(R.id.lessonRV) }
        val detail = screen(main)
        // nothing tried yet: the box invites to the questions; the second lesson and the questions wait
        waitFor("its lessons, the box untried") {
            // All three parts must hold in the same poll: lessons bound, only the invitation label
            // shown in the box, and the overlay clear on the first lesson but covering the second.
            shown(lessons()).containsAll(listOf("Lektion 1", "Aktiv zuhören", "Lektion 2", "Klar formulieren")) &&
                    visibility(detail, R.id.certLabel, R.id.certFailed, R.id.certPassed) == listOf(View.VISIBLE, View.GONE, View.GONE) &&
                    (0..1).map { lessons().getChildAt(it).findViewById<View>(R.id.disableOverlay).visibility } == listOf(View.GONE, View.VISIBLE)
        }
        // A covered lesson opens a dialog with the wait message instead of the lesson.
        lessons().getChildAt(1).performClick()
        assertEquals(main.getString(R.string.lesson_wait_alert), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.msg).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        detail.findViewById<View>(R.id.btnQuestions).performClick()
        waitFor("the questions' intro") { top(main) is QuestionIntroFragment }
        // With no lesson done, the questions' start button stays disabled.
        assertFalse(screen(main).findViewById<View>(R.id.btnStart).isEnabled)

        // Pops the intro off the back stack and returns to the course detail.
        main.supportFragmentManager.popBackStackImmediate()
        waitFor("the lessons again") { shown(lessons()).contains("Aktiv zuhören") }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }   // the lesson's audio, for Robolectric's player
        lessons().getChildAt(0).performClick()
        waitFor("the lesson") { top(main) is LessonFragment }
        // Opened from a course, the lesson gets ARG_FROMCOURSE set to true in its arguments.
        assertTrue(top(main).requireArguments().getBoolean("ARG_FROMCOURSE"))
    }

    /**
     * Traced rule: a is first and opens; b follows the incomplete a and is refused; c is complete
     * and opens; d follows the complete c and opens. The result is a, c, d opened and one refusal.
     */
    @Test fun lessonOpensWhenFirstAfterACompleteOneOrCompleteItself() {
        // Only the id and done vary. done is passed both as the 1-or-0 count before the 1 and as a
        // later Boolean argument.
        fun lesson(id: String, done: Boolean) = ContractLesson(id, id, null, "", listOf(), "", "", if (done) 1 else 0, 1, listOf(), null, false, listOf(), done, null, null)
        val opened = mutableListOf<String>()
        var refused = 0
        val adapter = CourseLessonAdapter(onClick = { opened += it.uuid }, onLocked = { refused++ })
        // Built on the application context with a LinearLayoutManager, so no activity is needed to
        // bind rows.
        val rows = RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        adapter.addItems(listOf(lesson("a", false), lesson("b", false), lesson("c", true), lesson("d", false)))
        // Its returned texts are discarded; it runs before the clicks, which need all four rows to
        // exist as children.
        shown(rows)
        (0..3).forEach { rows.getChildAt(it).performClick() }
        assertEquals(listOf("a", "c", "d"), opened)
        assertEquals(1, refused)
    }

    /**
     * Reloading the courses must not add a second observer to the open course's lessons.
     */
    @Test fun courseComingAgainKeepsOneLessonsObserver() {
        val main = TestSupport.startMain()
        main.loadFragment(CourseDetailFragment.newInstance("course-1"))
        // Waits for the lessons of course-1 to be bound before reloading.
        waitFor("the lessons") { (top(main) as? CourseDetailFragment)?.view?.let { shown(it.findViewById(R.id.lessonRV)).contains("Klar formulieren") } == true }
        var courses = 0
        // Counts every value; observeForever delivers the current value first, so more than one
        // means the reload produced a new one.
        val counter = Observer<List<ContractCourse>> { courses++ }
        CourseRepository.getAll().observeForever(counter)
        CourseRepository.reload()
        waitFor("the courses again") { courses > 1 }
        // Removed so the counter does not outlive this test.
        CourseRepository.getAll().removeObserver(counter)
        // ViewModelProviders.of on the same fragment returns its existing view model, so this is
        // the lessons source the screen observes.
        val lessons = ViewModelProviders.of(top(main)).get(CourseDetailViewModel::class.java).lessonsModel
        assertEquals(1, TestSupport.observers(lessons))
    }

    /** The certificates tab of the profile. */
    private fun certificates(main: MainActivity): View {
        // Index 4 of the bottom navigation is the profile; its tab 1 holds the certificates.
        main.bottomNavigation.getChildAt(4).performClick()
        waitFor("the profile") { top(main) is AboutMeFragment && top(main).view != null }
        val profile = top(main)
        profile.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        // shown runs inside the poll before the child fragments are checked.
        waitFor("the certificates tab") { shown(profile.requireView()); profile.childFragmentManager.fragments.any { it is CertCollectionFragment } }
        return profile.childFragmentManager.fragments.first { it is CertCollectionFragment }.requireView()
    }

    @Test fun certificateComesWithThePassShownAndSentAgain() {
        val email = TestSupport.register("certificate")
        val main = TestSupport.startMain(email = email)
        val empty = certificates(main)
        // A new member sees the empty text, and the list is hidden.
        waitFor("no certificate") { visibility(empty, R.id.noCertsText, R.id.recyclerView) == listOf(View.VISIBLE, View.GONE) }
        main.loadFragment(CertDisplayFragment.newInstance("http://127.0.0.1:8090/api/certificate/course-1.pdf", "course-1"))
        // Before any pass, the download is refused and only a toast appears.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Failed to download PDF" }

        // One right answer for each of the three course questions, all marked as finished for
        // course-1.
        val right = listOf("cq-1", "cq-2", "cq-3").map { UserAnswer(it, true, course = "course-1", finishedAt = "2024-06-01T10:00:00Z") }
        // blockingFirst waits for the call's first emission; a 200 status means the server
        // accepted the answers.
        assertEquals(200, RetroClient.getInstance().sendUserAnswers(right).blockingFirst().code())
        // The tab is opened again so the list reflects the pass.
        val list = certificates(main).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the certificate") { shown(list) == listOf("Kommunikation im Team") }
        list.getChildAt(0).performClick()
        // One child in certPages means the PDF was rendered to one page.
        waitFor("the certificate shown") { top(main).view?.findViewById<ViewGroup>(R.id.certPages)?.childCount == 1 }
        val display = screen(main)
        assertEquals(listOf("Kommunikation im Team", "Zertifikat erneut zusenden"), shown(display))
        // single fails unless exactly one file was saved. ISO-8859-1 maps every byte to one
        // character, so text checks work on the binary PDF.
        val pdf = File(main.filesDir, "certificates").listFiles()!!.single().readText(Charsets.ISO_8859_1)
        // Checks the PDF header and the course title written as a literal string.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Kommunikation im Team)"))

        display.findViewById<View>(R.id.certResendButton).performClick()
        assertEquals("Das Zertifikat wird dir zugeschickt.", ShadowToast.getTextOfLatestToast())
        // The mail shows up in the server's outbox addressed to this member.
        waitFor("the mail") { TestSupport.server!!.outbox.any { it["kind"].asString == "certificate-mail" && it["to"].asString == email } }
    }

    @Test fun certificateThatCannotBeWrittenIsAFailure() {
        TestSupport.signIn()
        val vm = CourseViewModel()
        waitFor("the courses") { CourseRepository.getOneById("course-1") != null }   // no load left for the next test
        // mkdirs creates a directory under the very name the PDF would get, so writing the file
        // must fail.
        File(RuntimeEnvironment.getApplication().filesDir, "certificates/avatar-1.png.pdf").mkdirs()   // the file's place is taken
        vm.downloadCertificate("http://127.0.0.1:8090/api/files/avatar-1.png")
        // valueOf waits until the status leaves LOADING and returns that value, which must be
        // ERROR.
        assertEquals(Status.ERROR, TestSupport.valueOf(vm.getPdf(), "the download") { it.status != Status.LOADING }.status)
    }
}
