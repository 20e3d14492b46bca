/*
 * Drives MainActivity's challenge screens under Robolectric against the replacement server, and
 * checks the resulting state on the server and in the local database. Each test starts from
 * mainWithLessons, and the activity is closed afterwards. Helpers fetch a challenge straight from
 * the server, wait for the list to reach a given row count, open a row and return its detail
 * screen's finish button, and read which drawable a row's status icon was built from. Raw touch
 * events are used to check which of two overlapping buttons takes a tap, and to swipe a note away.
 */
package com.obvevik.changeapp

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.Achievement.AchievementFragment
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeDetailFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeState
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A lesson's challenges: the list, start and finish, notes; and the lesson progress kept in the database. */
@RunWith(RobolectricTestRunner::class)
class ChallengeTest {
    /**
     * Robolectric does not destroy what a test started, so each test's MainActivity is closed
     * here.
     */
    @After fun close() = TestSupport.closeMain()

    /**
     * Reads the challenge synchronously from the server, so the result reflects the server's state
     * and not the app's stores.
     */
    private fun onServer(challenge: String) = RetroClient.getInstance().challenges.execute().body()!!.first { it.uuid == challenge }

    /**
     * Waits until the adapter holds exactly count items, so rows are read only once the expected
     * data has arrived.
     */
    private fun list(main: MainActivity, count: Int) =
            main.waitView<RecyclerView>(R.id.challengeItemRecyclerView, "the challenges") { it.adapter?.itemCount == count }

    /**
     * Taps row i, waits for the detail fragment, and returns its finish button. The button's label
     * shows whether the challenge can be started or finished.
     */
    private fun open(main: MainActivity, i: Int, count: Int = 1): Button {
        listRow(list(main, count), i).performClick()
        TestSupport.waitFor("the challenge") { main.screen() is ChallengeDetailFragment }
        return main.waitView(R.id.challengeDetailsFinishChallenge)
    }

    /**
     * createdFromResId gives the drawable the background came from. In these tests checkhaken
     * marks a finished challenge and check an unfinished one.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<View>(R.id.successImageView).background).createdFromResId

    @Test fun challengeIsChosenStartedAndFinished() {
        val main = mainWithLessons()
        main.loadFragment(ProcessingFragment.newInstance("les-3"))
        // The lesson's next button leads to the challenge list for les-3, which holds a single
        // challenge.
        main.waitView<View>(R.id.processingMainNextButton).performClick()
        TestSupport.waitFor("the challenges") { main.screen() is ChallengeFragment }
        assertEquals("Challenge wählen", main.waitView<TextView>(R.id.customTitleText).text)
        assertEquals("Konkret und ehrlich", listRow(list(main, 1), 0).findViewById<TextView>(R.id.title).text)

        val start = open(main, 0)
        assertEquals("Challenge starten", start.text)
        // Starting the challenge changes the label to the finish text and sets startedAt on the
        // server.
        start.performClick()
        TestSupport.waitFor("the started challenge") { start.text == "Challenge abschließen" && onServer("cha-4").startedAt.isNotEmpty() }
        // the detail reads the challenge once, from the store that reloads after the server's answer
        TestSupport.waitFor("the started challenge stored") { ChallengeRepository.getOneById("cha-4")?.startedAt?.isNotEmpty() == true }
        // Going back and reopening builds the detail from the reloaded store, so it now offers
        // finishing.
        main.onBackPressed()
        val finish = open(main, 0)
        assertEquals("Challenge abschließen", finish.text)
        // Finishing opens the achievement screen and marks cha-4 completed on the server. Back on
        // the list, its row shows the finished icon.
        finish.performClick()
        TestSupport.waitFor("the achievement") { main.screen() is AchievementFragment }
        TestSupport.waitFor("the finished challenge on the server") { onServer("cha-4").completed }
        main.onBackPressed()
        TestSupport.waitFor("the list again") { main.screen() is ChallengeFragment }
        assertEquals(R.drawable.checkhaken, icon(listRow(list(main, 1), 0)))
    }

    @Test fun listAndDetailShowFinishedAndStartedChallenges() {
        val main = mainWithLessons()
        main.loadFragment(ChallengeFragment.newInstance("les-1"))
        assertEquals(listOf(R.drawable.checkhaken, R.drawable.check), list(main, 2).let { l -> (0..1).map { icon(listRow(l, it)) } })
        // In les-1 the first challenge is finished, so its detail shows the disabled finish
        // button.
        val active = open(main, 0, 2)
        assertEquals(View.VISIBLE, main.waitView<View>(R.id.disabledfinishChallengeButton).visibility)
        // a tap on the buttons' place reaches the disabled button, which lies over the active one
        var tapped = false
        active.setOnClickListener { tapped = true }
        // The tap is aimed at the centre of the active button in window coordinates and sent
        // through the decor view, so the view hierarchy decides which button receives it.
        val at = IntArray(2).also { active.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + active.width / 2f, at[1] + active.height / 2f, 0))
        // Running the looper lets any click posted by the up event take effect before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(tapped)
        main.onBackPressed()
        // The second challenge is started but not finished, so its detail offers finishing.
        assertEquals("Challenge abschließen", open(main, 1, 2).text)
    }

    @Test fun listShowsAChallengeFinishedElsewhereOnResumeAndALinkedUnknownOneOpensAndIsLeft() {
        val main = mainWithLessons()
        main.loadFragment(ChallengeFragment.newInstance("les-2"))
        assertEquals(R.drawable.check, icon(listRow(list(main, 1), 0)))
        // The challenge is finished by a direct request made as the same user, outside the app,
        // and the store is then reloaded.
        TestSupport.postAs(TestSupport.EMAIL, TestSupport.PASSWORD, "user-progress", "challenge" to "cha-3", "finished" to "true")
        ChApp.challengeRepository!!.reload()
        TestSupport.waitFor("the challenge finished elsewhere") { ChallengeRepository.getOneById("cha-3")?.completed == true }
        // Pausing and resuming the activity is what makes the list show the new finished icon.
        TestSupport.main!!.pause().resume()
        assertEquals(R.drawable.checkhaken, icon(listRow(list(main, 1), 0)))

        // A chapp link to a challenge that is not in the list still opens a detail screen with its
        // notes list.
        ChApp.DEEPLINKDATA = Uri.parse("chapp://challenge/cha-9")
        TestSupport.main!!.pause().resume()
        TestSupport.waitFor("the unknown challenge") { main.screen() is ChallengeDetailFragment && main.findViewById<View>(R.id.notesRv) != null }
        // After leaving the unknown challenge for the list, navigationStaysHidden must still hold.
        main.loadFragment(ChallengeFragment.newInstance("les-2"))
        TestSupport.waitFor("the challenges again") { main.screen() is ChallengeFragment }
        assertTrue(main.navigationStaysHidden())
    }

    @Test fun notesAreAddedListedAndSwipedAway() {
        val main = mainWithLessons()
        main.loadFragment(ChallengeDetailFragment.newInstance("cha-1"))
        // Waits for rows, then specifically for the note already on the server for cha-1.
        val notes = main.waitView<RecyclerView>(R.id.notesRv, "the notes") { it.childCount > 0 }
        fun texts() = (0 until notes.childCount).map { notes.getChildAt(it).findViewById<TextView>(R.id.noteText).text.toString() }
        TestSupport.waitFor("the seeded note") { "Mit Tom in der Mittagspause geübt." in texts() }

        val send = main.findViewById<View>(R.id.inputSend)
        val count = texts().size
        // The first tap is made with an empty input and must add nothing; only the tap after
        // typing adds exactly one note.
        send.performClick()
        main.findViewById<EditText>(R.id.inputEditText).setText("Heute zweimal nachgefragt.")
        send.performClick()
        TestSupport.waitFor("the new note") { "Heute zweimal nachgefragt." in texts() }
        assertEquals(count + 1, texts().size)

        // The row is dragged from the list's right edge to its left edge in ten moves 10 ms apart,
        // then released.
        val row = notes.getChildAt(texts().indexOf("Heute zweimal nachgefragt."))
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, notes.width - 5f, y, 0))
        for (i in 1..10) notes.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, notes.width * (1 - i / 10f), y, 0))
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0f, y, 0))
        // Two seconds of looper time let the swipe settle and the deletion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The note must be gone from the list, and the server must no longer return it as
        // undeleted.
        TestSupport.waitFor("the note deleted on the server") {
            "Heute zweimal nachgefragt." !in texts() && RetroClient.getInstance().getNotesByChallenge("cha-1").blockingFirst()
                    .none { it.note == "Heute zweimal nachgefragt." && !it.deleted }
        }
    }

    @Test fun lessonProgressMarksOnlyAKnownLessonsChallengeDone() {
        mainWithLessons()
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).lessonProgressDao()
        // A progress row for les-1 with two open challenges is written straight into the database.
        TestSupport.offMain { dao.insert(LessonProgress("les-1", true, listOf(ChallengeState("cha-1", false), ChallengeState("cha-2", false)))) }
        // get blocks until the update has run, so the database is read only afterwards.
        ChallengeRepository.updateProgress("les-1", "cha-2").get()
        // Updating a lesson that has no stored progress creates no row for it and leaves les-1
        // unchanged.
        ChallengeRepository.updateProgress("les-9", "cha-2").get()
        assertEquals(listOf(false, true), TestSupport.offMain { dao.getOneById("les-1")!!.challState.map { it.done } })
        assertNull(TestSupport.offMain { dao.getOneById("les-9") })
    }
}
