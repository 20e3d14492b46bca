/*
 * Robolectric tests drive the lesson screens of MainActivity against the stub server that
 * TestSupport starts, and judge results by views, shadows and the server's lesson list. The
 * top-level helpers poll instead of sleeping: mainWithLessons waits until both repositories hold
 * their entries, waitView until a view exists and passes a check, and listRow until a scrolled-to
 * row is laid out. All tests share the repositories, the server and the token. So a test that
 * changes the token or the time zone puts it back in a finally block, and every main screen is
 * closed after its test.
 */
package com.obvevik.changeapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.Status
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.LessonVideoActivity
import com.obvevik.changeapp.screens.module.lesson.LessonViewModel
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.lesson.data.LessonAdapter
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.module.questions.QuestionsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The main screen as [TestSupport.startMain] leaves it, with the lessons and challenges in. */
internal fun mainWithLessons(): MainActivity {
    TestSupport.startServer()
    val main = TestSupport.startMain()
    // Both ids are checked because later tests read les-3 and the challenge blobs straight away,
    // so neither may still be on its way.
    TestSupport.waitFor("the lessons and challenges") { LessonsRepository.getOneById("les-3") != null && ChallengeRepository.getOneById("cha-4") != null }
    return main
}

/** The fragment the main screen shows. */
internal fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.frame_container)

/** The view [id] once it passes [ready]. */
internal fun <T : View> MainActivity.waitView(id: Int, what: String = "view", ready: (T) -> Boolean = { true }): T {
    // A missing view gives null, which the safe call turns into "not ready". ready is checked only
    // inside the wait, not on the view that is returned.
    TestSupport.waitFor(what) { findViewById<T>(id)?.let(ready) == true }
    return findViewById(id)
}

/** Row [i] of [list], scrolled into view. */
internal fun listRow(list: RecyclerView, i: Int): View {
    // scrollToPosition only asks for a scroll, so the holder exists only after a later layout
    // pass; the !! below holds because the wait has already seen it.
    list.scrollToPosition(i)
    TestSupport.waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** The lesson screen: content, audio, slides, the way on; and the lesson rows. */
@RunWith(RobolectricTestRunner::class)
class LessonTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun close() = TestSupport.closeMain()

    /**
     * Every player reports 2000 ms, so maxTime reads "00:02" and 1200 ms of playing shows "00:01".
     */
    @Before fun audio() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }

    private fun rows(main: MainActivity, module: String, count: Int): RecyclerView {
        main.loadFragment(ModuleDetailFragment.newInstance(module))
        // Waiting for the exact count keeps a list that is still being filled from passing.
        return main.waitView(R.id.lessonItemRcv, "the lesson rows") { it.adapter?.itemCount == count }
    }

    private fun openLesson(main: MainActivity, fragment: LessonFragment): LessonFragment {
        main.loadFragment(fragment)
        main.waitView<View>(R.id.controls, "the lesson content") { it.visibility == View.VISIBLE }
        return fragment
    }

    @Test fun lessonIsHeardWithItsSlidesAndLeadsOnToTheProcessing() {
        val main = mainWithLessons()
        listRow(rows(main, "mod-1", 2), 1).performClick()
        main.waitView<View>(R.id.controls, "the downloaded lesson") { it.visibility == View.VISIBLE }
        // The page comes from the unpacked download: a les-2 folder inside a les-2 folder.
        assertTrue(shadowOf(main.findViewById<WebView>(R.id.lessonWebView)).lastLoadedUrl.endsWith("/lessons/les-2/les-2/lesson.html"))
        assertEquals("00:02", main.waitView<TextView>(R.id.maxTime) { it.text == "00:02" }.text)
        val play = main.findViewById<ImageButton>(R.id.lessonPlayButton)
        play.performClick()
        assertEquals(R.drawable.ic_pause_white, shadowOf(play.drawable).createdFromResId)
        // Idling the main looper advances the shadow player's clock; 1200 of the 2000 ms show in
        // whole seconds as "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        main.waitView<TextView>(R.id.currentTime, "the audio playing") { it.text == "00:01" }
        play.performClick()

        // Without the storage permission this first click only asks for it, and every permission
        // it asks for must be declared in the manifest.
        main.findViewById<View>(R.id.btnVideo).performClick()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(shadowOf(main).lastRequestedPermission.requestedPermissions.toList()))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.btnVideo).performClick()
        val slides = shadowOf(main).nextStartedActivityForResult
        assertEquals(LessonVideoActivity::class.java.name, slides.intent.component!!.className)
        // The activity is built from the intent the lesson screen sent, so it gets the same
        // extras; setup runs create, start and resume.
        val video = Robolectric.buildActivity(LessonVideoActivity::class.java, slides.intent).setup().get()
        // Three seconds outlast the 2000 ms track, and after that the server must list les-2 with
        // its input finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        TestSupport.waitFor("finished-input on the server") {
            RetroClient.getInstance().lessons.execute().body()!!.first { it.uuid == "les-2" }.finishedInput
        }
        video.finish()
        // PLAYER_POS counts seconds, with -1 meaning absent, while the seek bar counts
        // milliseconds, so a position of 2 must give a progress of 2000.
        val back = shadowOf(video).resultIntent.getIntExtra("PLAYER_POS", -1)
        shadowOf(main).receiveResult(slides.intent, Activity.RESULT_OK, shadowOf(video).resultIntent)
        assertTrue(back > 0)
        assertEquals(back * 1000, main.findViewById<SeekBar>(R.id.audioSeekbar).progress)

        val next = main.findViewById<Button>(R.id.lessonShowProcessingButton)
        assertEquals(main.getString(R.string.go_to_challenges), next.text)
        next.performClick()
        TestSupport.waitFor("the processing") { main.screen() is ProcessingFragment }
        // Back in the module list, the row for les-2 now shows when it was last heard.
        val heard = listRow(rows(main, "mod-1", 2), 1).findViewById<TextView>(R.id.lastHeard)
        assertEquals(View.VISIBLE, heard.visibility)
    }

    @Test fun rowsShowTheHeardInputTheChallengesDoneAndOwnComments() {
        val main = mainWithLessons()
        val list = rows(main, "mod-1", 2)
        val heard = listRow(list, 0)
        assertEquals("Zuletzt gehört am 01.05.2024", heard.findViewById<TextView>(R.id.lastHeard).text)
        val blobs = heard.findViewById<ViewGroup>(R.id.blobsChallenge)
        val green = main.getColor(R.color.blobGreen)
        // There is one blob per challenge: the first, which is done, is green, and the second
        // keeps the grey tint.
        assertEquals(listOf(green, main.getColor(R.color.defaultGreyAlpha)), (0..1).map { blobs.getChildAt(it).backgroundTintList!!.defaultColor })
        // The processing blob is tinted only after its own request answers, so the test waits for
        // it.
        TestSupport.waitFor("the processing blob of an own comment") { listRow(list, 1).findViewById<View>(R.id.blobProcessing).backgroundTintList?.defaultColor == green }
    }

    @Test fun heardInputIsStampedInUtcWhateverTheZone() {
        val zone = TimeZone.getDefault()
        // The default zone is global to the JVM, so it is restored in finally before any later
        // test reads dates through it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            TestSupport.startServer()
            TestSupport.signIn(TestSupport.register("heard"))
            LessonsRepository.isInitialized   // set up on the main thread, as the main screen does
            TestSupport.offMain { LessonsRepository.putLessonInfo("les-3") }
            var at: String? = null
            TestSupport.waitFor("the stamp on the server") { at = RetroClient.getInstance().lessons.execute().body()!!.first { it.uuid == "les-3" }.finishedInputAt; !at.isNullOrEmpty() }
            // The stamp must parse back to within 60 000 ms of now, and one written in Tokyo local
            // time would be hours off; the stamp itself serves as the failure message.
            assertTrue(at!!, Math.abs(DateConverter.toDate(at).time - System.currentTimeMillis()) < 60000)
        } finally { TimeZone.setDefault(zone) }
    }

    @Test fun continueLeadsToTheQuestionsOrStraightToTheProcessing() {
        val main = mainWithLessons()
        openLesson(main, LessonFragment.newInstance("les-1", "Aktiv zuhören"))
        val next = main.findViewById<Button>(R.id.lessonShowProcessingButton)
        // Opened plainly, the button offers a knowledge check and leads to the questions.
        assertEquals("Wissen prüfen", next.text)
        next.performClick()
        TestSupport.waitFor("the questions") { main.screen() is QuestionsFragment }

        openLesson(main, LessonFragment.newInstance("les-1", "Aktiv zuhören", fromCourse = true))
        // apply clicks first, and the text is then read from the same button object, which keeps
        // its text after the screen changes.
        assertEquals("Zu den Challenges", main.findViewById<Button>(R.id.lessonShowProcessingButton).apply { performClick() }.text)
        TestSupport.waitFor("the processing from a course") { main.screen() is ProcessingFragment }

        // With skipToNext the lesson is passed over and the processing opens at once, with its
        // LESSON_ID argument naming the same lesson.
        main.loadFragment(LessonFragment.newInstance("les-2", "Klar formulieren", skipToNext = true))
        TestSupport.waitFor("the processing skipped to") { main.screen() is ProcessingFragment && main.screen()!!.arguments!!.getString("LESSON_ID") == "les-2" }
    }

    /**
     * use closes the stream before toByteArray, so the central directory at the end of the archive
     * is written.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it.first)); z.write(it.second.toByteArray()) } }
    }.toByteArray()

    @Test fun lessonZipWithFoldersIsUnpackedAndABrokenOneLeavesNoPartAndAnError() {
        mainWithLessons()
        val vm = LessonViewModel()
        val state = vm.get("les-0")
        val lesson = LessonsRepository.getOneById("les-3")!!
        val dir = File(app.filesDir, "zips").apply { mkdirs() }.path
        val json = "content.json" to """{"audio":"media/a.wav","htmlContent":"pages/l.html","audioObjects":[]}"""
        // "pages/" is an empty folder entry ahead of a file inside it, and the page must end up as
        // a real file under folder a.
        vm.unzip(lesson, okhttp3.ResponseBody.create(null, zip(json, "pages/" to "", "pages/l.html" to "<p>Hallo</p>", "media/a.wav" to "RIFF")), "$dir/a")
        assertEquals("$dir/a/pages/l.html", TestSupport.valueOf(state, "the unpacked lesson") { it.status == Status.SUCCESS }.data!!.htmlContent)
        assertEquals("<p>Hallo</p>", File("$dir/a/pages/l.html").readText())

        // a download damaged in its second entry: the first is already unpacked when it fails
        val broken = zip(json, "lesson.html" to "<p>Hallo</p>".repeat(20))
        // Scanning backwards for the last local file header signature finds the second entry's
        // header, because the central directory and its end record use other signatures.
        val at = (broken.size - 4 downTo 0).first { i -> broken[i] == 'P'.toByte() && broken[i + 1] == 'K'.toByte() && broken[i + 2] == 3.toByte() }
        // A local header is 30 bytes followed by the name and the extra field, whose lengths sit
        // at offsets 26 and 28. The byte after them is the entry's first compressed byte, and it
        // is overwritten so that inflating fails.
        broken[at + 30 + broken[at + 26] + broken[at + 28]] = -1
        vm.unzip(lesson, okhttp3.ResponseBody.create(null, broken), "$dir/b")
        TestSupport.valueOf(state, "the error of the broken zip") { it.status == Status.ERROR }
        // list() gives null for a missing folder and an empty array for an empty one; either
        // passes, but any unpacked file left in b fails.
        assertTrue(File("$dir/b").list().isNullOrEmpty())
    }

    private fun loadingEnds(main: MainActivity, lesson: String) {
        main.loadFragment(LessonFragment.newInstance(lesson, ""))
        // Checking the lesson id as well stops a progress bar from the previous screen from ending
        // the wait.
        main.waitView<ProgressBar>(R.id.progressBar, "the loading of $lesson ended") { (main.screen() as? LessonFragment)?.lessonId == lesson && it.visibility == View.GONE }
    }

    @Test fun unknownLessonAndFailedDownloadEndTheLoading() {
        val main = mainWithLessons()
        loadingEnds(main, "les-9")
        // An invalid token makes the les-3 download fail; the finally block signs in again for
        // later tests.
        AuthService.bearerToken.value = "expired"
        try {
            loadingEnds(main, "les-3")
        } finally {
            TestSupport.signIn()
        }
        assertEquals(View.GONE, main.findViewById<View>(R.id.controls).visibility)
    }

    @Test fun lessonShownAgainReleasesItsFormerPlayer() {
        val main = mainWithLessons()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        openLesson(main, LessonFragment.newInstance("les-2", "Klar formulieren"))
        main.waitView<TextView>(R.id.maxTime) { it.text == "00:02" }
        main.findViewById<View>(R.id.lessonPlayButton).performClick()
        main.findViewById<View>(R.id.lessonShowProcessingButton).performClick()
        TestSupport.waitFor("the processing") { main.screen() is ProcessingFragment }
        main.onBackPressed()
        main.waitView<View>(R.id.controls, "the lesson again") { it.visibility == View.VISIBLE && main.screen() is LessonFragment }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A list equal to one END means exactly two players were made and the former one was
        // released, while the newest may stay live.
        assertEquals(listOf(ShadowMediaPlayer.State.END), players.dropLast(1).map { it.state })
    }

    @Test fun rowBoundAgainShowsOnlyItsNewLessonsProcessing() {
        val main = mainWithLessons()
        val adapter = LessonAdapter(main, arrayListOf(LessonsRepository.getOneById("les-2")!!,
                ContractLesson("les-0", "Ohne Austausch", null, "", listOf(), "", "", 0, 0, listOf(), null, false, listOf(), false, null, listOf())))
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0)
        val tint = { row.blobProcessing.backgroundTintList?.defaultColor }
        adapter.onBindViewHolder(row, 0)
        TestSupport.waitFor("the processing blob of an own comment") { tint() == main.getColor(R.color.blobGreen) }
        adapter.onBindViewHolder(row, 0)
        // Rebinding les-2 starts another request, and binding les-0 into the same holder straight
        // away means that answer arrives late.
        adapter.onBindViewHolder(row, 1)
        val end = System.currentTimeMillis() + 1000
        // The wait only lets a second pass, so the late les-2 answer arrives, and it must leave
        // the les-0 row grey.
        TestSupport.waitFor("the answer to the former lesson") { System.currentTimeMillis() > end }
        assertEquals(main.getColor(R.color.defaultGreyAlpha), tint())
    }
}
