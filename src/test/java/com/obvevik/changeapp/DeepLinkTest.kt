package com.obvevik.changeapp

import android.content.Intent
import android.net.Uri
import androidx.viewpager.widget.ViewPager
import co.chatsdk.ui.chat.ChatActivity
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.chat.ChatContainerFragment
import com.obvevik.changeapp.screens.chat.ChatFragment
import com.obvevik.changeapp.screens.home.HomeFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeDetailFragment
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** chapp:// links, stored by the launcher and handled when the main screen resumes, each opening its screen. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun server() {
        TestSupport.startServer()
        ChApp.DEEPLINKDATA = null
        // Any media file reports default info, so the player can prepare the audio of a linked
        // lesson.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }   // the lesson's audio
    }

    @After fun close() = TestSupport.closeMain()

    /** [link] as the launcher stores it, handled when the main screen resumes. */
    private fun open(link: String) {
        ChApp.DEEPLINKDATA = Uri.parse(link)
        // Pause then resume runs onResume again without recreating the activity.
        TestSupport.main!!.pause().resume()
    }

    @Test fun linkFromTheLauncherOpensItsScreen() {
        // The link arrives as the intent data of the splash screen.
        val splash = TestSupport.start(SplashScreenActivity::class.java,
                Intent(app, SplashScreenActivity::class.java).setData(Uri.parse("chapp://challenge/cha-2")))
        // The activity the splash started is consumed; the main screen is then started by
        // TestSupport.
        TestSupport.nextStarted(splash)
        val main = TestSupport.startMain()
        TestSupport.waitFor("the challenge") { main.screen() is ChallengeDetailFragment }
        assertEquals("cha-2", main.screen()!!.requireArguments().getString("CHALLENGE_ID"))
        // Once handled, the stored link is cleared.
        assertNull(ChApp.DEEPLINKDATA)
    }

    @Test fun linkAtAColdStartWaitsForTheUser() {
        TestSupport.signIn()
        ChAppManager.isInitialized.value = false   // the user not loaded yet when the main screen resumes
        ChApp.DEEPLINKDATA = Uri.parse("chapp://messages")
        // setup runs create, start and resume while the link is stored and the user is marked as
        // not yet loaded.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Loading the user afterwards is what lets the stored link open the messages.
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the messages") { controller.get().screen() is ChatFragment }
        // Closed here because this activity was built directly, not through TestSupport.
        controller.close()
    }

    @Test fun eachLinkOpensItsScreen() {
        val main = TestSupport.startMain()
        // Each link is paired with the simple class name of the fragment it must show.
        val screens = listOf("messages" to "ChatFragment", "processing/pro-1" to "ProcessingFragment",
                "comment/les-1/pro-1/com-1" to "ProcessingCommentThreadFragment", "lesson/les-2" to "LessonFragment",
                "course/course-1" to "CourseDetailFragment", "module/mod-2" to "ModuleDetailFragment",
                "duel/game-1" to "OverviewFragment", "groupchat" to "ChatContainerFragment", "news" to "HomeFragment")
        for ((link, screen) in screens) {
            open("chapp://$link")
            // Also waits for isResumed, so each step finishes its screen before the next link is
            // stored.
            TestSupport.waitFor("$link opening $screen") { main.screen()?.javaClass?.simpleName == screen && main.screen()!!.isResumed }
        }

        // A private-thread link starts ChatActivity with thread id t-9 and also shows the group
        // chat on its second page.
        open("chapp://groupchat/private/thread/t-9")
        val chat = TestSupport.nextStarted(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("t-9", chat.getStringExtra(ChatActivity.EXTRA_THREAD_ID))
        TestSupport.waitFor("the group chat") { main.screen() is ChatContainerFragment }
        TestSupport.waitFor("the private chats page") { main.screen()!!.view?.findViewById<ViewPager>(R.id.viewPager)?.currentItem == 1 }

        open("chapp://settings")
        // Settings is another activity, so it is checked through its started intent by class name.
        assertEquals("SettingsActivity", TestSupport.nextStarted(main).component!!.shortClassName.substringAfterLast('.'))
    }

    @Test fun aLinkIsHandledOnceAndOtherSchemesStayStored() {
        val main = TestSupport.startMain()
        open("chapp://messages")
        TestSupport.waitFor("the messages") { main.screen()?.javaClass?.simpleName == "ChatFragment" }
        main.bottomNavigation.getChildAt(0).performClick()
        TestSupport.waitFor("home") { main.screen() is HomeFragment }
        // Resuming again after leaving the messages must not reopen them, because the link was
        // cleared.
        TestSupport.main!!.pause().resume()
        TestSupport.waitFor("home still") { main.screen() is HomeFragment }

        // A link with another scheme stays in DEEPLINKDATA, changes no screen and starts no
        // activity.
        open("https://example.org/news")
        assertEquals("https://example.org/news", ChApp.DEEPLINKDATA.toString())
        TestSupport.waitFor("home still") { main.screen() is HomeFragment }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
