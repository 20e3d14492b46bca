/*
 * Robolectric tests drive MainActivity through TestSupport and the stub server. They cover the
 * loading bar shown until the user is loaded, the bottom tabs and their badges, launch extras and
 * the reminder action, the avatar cache, logout when the token goes, app shortcuts and the push
 * interceptor. The unread counters in ChApp and the chat SDK's threads and open-chat id are
 * global, so reset clears them before each test and closeMain ends the screen after it.
 */
package com.obvevik.changeapp

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import co.chatsdk.core.dao.Message
import co.chatsdk.core.session.ChatSDK
import com.batch.android.Batch
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.chat.ChatContainerFragment
import com.obvevik.changeapp.screens.chat.ChatFragment
import com.obvevik.changeapp.screens.home.HomeFragment
import com.obvevik.changeapp.screens.module.ModuleContainerFragment
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The main screen: loading bar, the five tabs, badges, launch parameter, reminder, avatar cache, logout; shortcuts and push. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun reset() {
        TestSupport.startServer()
        ChApp.UNREAD_COUNTER_MESSAGES = 0
        ChApp.UNREAD_COUNTER_GROUPCHAT = 0
        // Marking every thread read keeps counts left by an earlier test out of the badges.
        ChatSDK.thread().getThreads(true).forEach { it.markRead() }
        ChatSDK.config().activeChatId = null
    }

    @After fun close() = TestSupport.closeMain()

    private fun badge(main: MainActivity, tab: Int): String? =
            (main.bottomNavigation.getChildAt(tab) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString() else null }

    @Test fun fiveTabsEachLoadTheirScreen() {
        val main = TestSupport.startMain()
        assertTrue(main.screen() is HomeFragment)
        val screens = listOf(ModuleContainerFragment::class.java, ChatContainerFragment::class.java, ChatFragment::class.java,
                AboutMeFragment::class.java, HomeFragment::class.java)
        // The tabs run 1, 2, 3, 4 and then 0, so even the home tab is entered from another screen.
        for ((tab, screen) in listOf(1, 2, 3, 4, 0).zip(screens)) {
            main.bottomNavigation.getChildAt(tab).performClick()
            // The view must exist too, so the tab's fragment has got past creating its view.
            TestSupport.waitFor("tab $tab") { screen.isInstance(main.screen()) && main.screen()!!.view != null }
        }
    }

    @Test fun loadingBarUntilTheUserIsLoadedThenHomeAndTheNotificationChannel() {
        TestSupport.signIn()
        ChAppManager.isInitialized.value = false   // before the login has loaded the user
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.initializingBar.visibility)
        assertNull(main.screen())
        // Loading the user is what lets the home tab appear and the bar hide.
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the home tab") { main.screen() is HomeFragment }
        assertEquals(View.INVISIBLE, main.initializingBar.visibility)
        // The notification channel is created with the package name as its id.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(app.packageName))
        controller.close()
    }

    @Test fun turnedBeforeTheUserIsLoadedThenHome() {
        TestSupport.signIn()
        ChAppManager.isInitialized.value = false
        // recreate rebuilds the activity while the user is still loading, as a turned device
        // would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the home tab") { controller.get().screen() is HomeFragment }
        controller.close()
    }

    @Test fun badgesOfUnreadNewsMessagesAndGroupChat() {
        // An unread group message added before start makes the group chat badge read 1.
        ChatSDK.thread().getThread("public").messages.add(Message("public", "Anna", "Hallo alle", false))
        val main = TestSupport.startMain()
        val feed = main.findViewById<RecyclerView>(R.id.feedRecylerView).adapter!!
        TestSupport.waitFor("the badges") { badge(main, 3) == "1" && badge(main, 2) == "1" && feed.itemCount > 0 }
        // For example, three rows with positive view types give "3", whatever news and "load more"
        // rows lie between them.
        assertEquals((0 until feed.itemCount).count { feed.getItemViewType(it) > 0 }.toString(), badge(main, 0))   // news rows (-1) and "load more" (-2) uncounted
        assertNull(badge(main, 1))
        ChatSDK.thread().getThread("public").markRead()
        // The count is recomputed after marking read, and the badge must follow it.
        ChatSDK.thread().updateUnreadCount()
        TestSupport.waitFor("the group chat badge gone") { badge(main, 2) == null }
    }

    private fun shortcuts() = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.associate { it.id to it.shortLabel.toString() }

    @Test fun shortcutsFollowTheUnreadCounts() {
        val main = TestSupport.startMain()
        TestSupport.waitFor("the messages badge") { badge(main, 3) == "1" }
        // The messages shortcut carries the unread count in its label, while the group chat
        // shortcut does not.
        assertEquals(mapOf("messages" to "Nachrichten (1)", "groupchat" to "Gruppenchat"), shortcuts())
        val intent = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.first { it.id == "messages" }.intent!!
        // Shortcuts go through the splash screen, with launch_param naming the tab to open.
        assertEquals(SplashScreenActivity::class.java.name, intent.component!!.className)
        assertEquals("chat", intent.getStringExtra("launch_param"))
    }

    @Test fun launchParameterOpensMessagesOrGroupChat() {
        val chat = TestSupport.startMain(Intent(app, MainActivity::class.java).putExtra("launch_param", "chat"))
        TestSupport.waitFor("the messages tab") { chat.screen() is ChatFragment }
        // "chat" opens the messages tab, index 3; "group" opens the group chat tab, index 2.
        assertEquals(3, chat.bottomNavigation.currentItem)
        val group = TestSupport.startMain(Intent(app, MainActivity::class.java).putExtra("launch_param", "group"))
        TestSupport.waitFor("the group chat tab") { group.screen() is ChatContainerFragment }
        assertEquals(2, group.bottomNavigation.currentItem)
        val other = TestSupport.startMain(Intent(app, MainActivity::class.java).putExtra("launch_param", "news"))   // neither: home
        assertTrue(other.screen() is HomeFragment)
    }

    @Test fun reminderActionOpensTheProfile() {
        val main = TestSupport.startMain(Intent(app, MainActivity::class.java).setAction("REMINDER"))
        // The main looper is idled for 500 ms before the profile is expected.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        TestSupport.waitFor("the profile") { main.screen() is AboutMeFragment }
        // The action is cleared after it has been used.
        assertNull(main.intent.action)
    }

    private fun stamp() = PreferenceManager.getDefaultSharedPreferences(app).getLong("STORAGE_PROFILEPIC_KEY", -1L)

    @Test fun avatarCacheFromTheUserImageOrThePlaceholder() {
        val withImage = TestSupport.startMain()
        val cache = File(withImage.filesDir, "profileImage.jpg")
        TestSupport.waitFor("the avatar from the user's image") { cache.length() > 0 }
        // A user with an image fills the cache but leaves the stamp at its -1 default.
        assertEquals(-1L, stamp())

        cache.delete()
        TestSupport.startMain(email = "ben.kaya@example.org", password = "Ben-2024!")   // no image
        // Without an image the placeholder is written at once and the stamp is set above zero.
        assertTrue(cache.length() > 0)
        assertTrue(stamp() > 0)
    }

    @Test fun losingTheBearerTokenLogsOut() {
        val main = TestSupport.startMain()
        AuthService.bearerToken.value = null
        // Setting the token to null is enough to start the login screen and finish the main
        // screen.
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted(main).component!!.className)
        assertTrue(main.isFinishing)
        // Logout also clears the push identifier and the stored token.
        assertNull(Batch.User.identifier)
        assertEquals("", PrefsHelper.getBearerToken(app))
        TestSupport.closeMain()   // the finished activity goes, and with it its token observer
        // The sleep and a wait whose condition already holds give the last logout work time to end
        // before the next test.
        Thread.sleep(300); TestSupport.waitFor("the last logout") { true }
    }

    private fun push(deeplink: String, id: String): NotificationCompat.Builder? {
        // The extras carry Batch's payload as JSON, with the push id under i and the deep link
        // under l.
        val extras = Bundle().apply { putString("com.batch", """{"i":"$id","l":"$deeplink"}""") }
        return Batch.Push.notificationInterceptor.getPushNotificationCompatBuilder(app, NotificationCompat.Builder(app, app.packageName), extras, 1)
    }

    @Test fun pushCountsAChatMessageAndSuppressesTheOpenChat() {
        val main = TestSupport.startMain()
        TestSupport.waitFor("the unread message from the server") { badge(main, 3) == "1" }
        // A chat push is shown and raises the count from the server's 1 to 2, and the shortcut
        // label follows it.
        assertNotNull(push("chapp://groupchat/private/thread/t-3", "NeueChatNachricht-1"))
        assertEquals(2, ChApp.UNREAD_COUNTER_MESSAGES)
        assertEquals("Nachrichten (2)", shortcuts()["messages"])

        ChatSDK.config().activeChatId = "t-3"   // that chat is open
        // A push for the chat that is open yields no builder, so it is not shown, while a push for
        // another chat is shown.
        assertNull(push("chapp://groupchat/private/thread/t-3", "NeueChatNachricht-2"))
        assertNotNull(push("chapp://groupchat/private/thread/t-4", "NeueChatNachricht-3"))
        ChatSDK.config().activeChatId = null
        assertNotNull(push("chapp://news", "NeueNews-4"))   // no chat open: nothing to suppress
        // Only one of the three later pushes raised the counter, from 2 to 3.
        assertEquals(3, ChApp.UNREAD_COUNTER_MESSAGES)
    }
}
