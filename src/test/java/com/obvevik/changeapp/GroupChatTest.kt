/*
 * Robolectric tests drive the group chat end to end against the local test server that TestSupport
 * starts. Each test starts the main activity, either directly, through the splash screen with a
 * deep link, or with a link set on ChApp.DEEPLINKDATA. It then waits for chat sign-in or for the
 * chat container fragment, and checks the tabs, the thread lists, the bottom-navigation badge and
 * the push requests the server recorded in its outbox. setUp signs the chat out and clears the
 * profile and Batch identifier, then stores the two Batch API keys that the push assertions later
 * expect. The helpers find views by child position, so they depend on the order of children in the
 * layouts.
 */
package com.obvevik.changeapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.chatsdk.core.dao.Message
import co.chatsdk.core.events.NetworkEvent
import co.chatsdk.core.session.ChatSDK
import co.chatsdk.ui.chat.ChatActivity
import com.batch.android.Batch
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.PushHandler
import com.obvevik.changeapp.screens.chat.ChatContainerFragment
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Group chat over the chat SDK stand-in: authentication, the user's name and avatar, the thread tabs, links, the badge; chat pushes through Batch. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A new app process as far as the chat goes (not signed in), with the Batch keys the redeemed access code stored. */
    @Before fun setUp() {
        TestSupport.startServer()
        // The flag is private, so reflection resets it. This stops a sign-in from an earlier test
        // in the same JVM from carrying over into this one.
        ChatSDK.auth().javaClass.getDeclaredField("authenticated").apply { isAccessible = true }.setBoolean(ChatSDK.auth(), false)
        // Clearing avatarURL lets the first test detect sign-in by that field becoming non-null
        // again.
        ChatSDK.currentUser().apply { name = null; avatarURL = null }
        Batch.User.identifier = null
        // These two keys are the apiKey values the push assertions expect, one per platform.
        PrefsHelper.setBatchId(app, "BATCH-ANDROID-ORG1")
        PrefsHelper.setBatchIdIOS(app, "BATCH-IOS-ORG1")
    }

    @After fun close() = TestSupport.closeMain()

    /**
     * The badge is read from the third bottom-navigation item, whose second child, if present, is
     * taken as the badge TextView. Null means no badge, and after one unread public message the
     * text is "1".
     */
    private fun badge(main: MainActivity): String? =
            (main.bottomNavigation.getChildAt(2) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString() else null }

    private fun groupChat(main: MainActivity): ChatContainerFragment {
        // The wait also needs the fragment's view to exist, because callers use requireView, which
        // throws until the view is created.
        TestSupport.waitFor("the group chat") { (main.supportFragmentManager.findFragmentById(R.id.frame_container) as? ChatContainerFragment)?.view != null }
        return main.supportFragmentManager.findFragmentById(R.id.frame_container) as ChatContainerFragment
    }

    /** The thread names the visible tab lists. */
    private fun threads(chat: ChatContainerFragment): List<String> {
        val pager = chat.requireView().findViewById<ViewPager>(R.id.viewPager)
        // This picks the child fragment whose "public" argument matches the pager page: page 0
        // means public and any other page means private. While that fragment or its ListView is
        // missing, an empty list is returned so that waitFor keeps polling.
        val list = chat.childFragmentManager.fragments.firstOrNull { it.arguments?.getBoolean("public") == (pager.currentItem == 0) }?.view as? ListView
                ?: return listOf()
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun send(chat: ChatActivity, text: String) {
        // The input row is child 2 of the content root's first child, with the EditText at index 0
        // and the send button at index 1. Reordering that layout breaks this lookup.
        val row = (chat.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2) as ViewGroup
        (row.getChildAt(0) as EditText).setText(text)
        row.getChildAt(1).performClick()
    }

    /** The Batch pushes the replacement received for [thread]: the API key and the body. */
    private fun pushes(thread: String) = TestSupport.server!!.outbox.filter { it["kind"].asString == "batch-push" }
            .filter { it["body"].asJsonObject["deeplink"].asString == "chapp://groupchat/private/thread/$thread" }

    @Test fun aChatLinkOpensThePrivateThreadAfterSignInAndAMessageIsPushed() {
        val splash = TestSupport.start(SplashScreenActivity::class.java,
                Intent(app, SplashScreenActivity::class.java).setData(Uri.parse("chapp://groupchat/private/thread/t-7")))
        // The splash screen forwards the link to the next activity, and the cached avatar is
        // written before main starts so that sign-in can find it.
        TestSupport.nextStarted(splash)
        // The avatar as an earlier start left it in the cache.
        File(app.filesDir, "profileImage.jpg").outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val main = TestSupport.startMain()
        val link = TestSupport.nextStarted(main)
        assertEquals("t-7", link.getStringExtra("thread_id"))
        // Sign-in counts as done once avatarURL is set again after setUp cleared it.
        TestSupport.waitFor("the chat sign-in") { ChatSDK.currentUser().avatarURL != null }
        assertEquals("Lea Test", ChatSDK.currentUser().name)
        // The stored avatarFileSize must equal the cached file's length, which ties the recorded
        // size to that JPEG.
        assertEquals(File(app.filesDir, "profileImage.jpg").length(), Prefs.getLong("avatarFileSize", -1L))
        assertEquals(listOf("1", "1"), listOf(Batch.User.identifier, PrefsHelper.getBatchToken(app)))   // subscribed to the user's push channel

        // Starting the forwarded chat intent should leave the group chat on pager page 1, the
        // private tab. The tab titles checked next confirm that the private tab is the second one.
        val chat = TestSupport.start(ChatActivity::class.java, link)
        val group = groupChat(main)
        assertEquals(1, group.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        val tabs = group.requireView().findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(app.getString(R.string.chat_tab_public), app.getString(R.string.chat_tab_private)), (0..1).map { tabs.getTabAt(it)!!.text })
        TestSupport.waitFor("the thread listed") { "t-7" in threads(group) }

        send(chat, "Hallo zusammen")
        // One send yields two pushes, one per Batch key. They are compared as a set because their
        // order is not fixed, and only the first one's body text is read.
        TestSupport.waitFor("two pushes") { pushes("t-7").size == 2 }
        assertEquals(setOf("BATCH-ANDROID-ORG1", "BATCH-IOS-ORG1"), pushes("t-7").map { it["apiKey"].asString }.toSet())
        assertEquals("Neue Nachricht", pushes("t-7")[0]["body"].asJsonObject["message"].asJsonObject["body"].asString)
    }

    @Test fun theGroupTabListsThePublicThreadAndCountsItsUnreadMessages() {
        val main = TestSupport.startMain()
        main.bottomNavigation.getChildAt(2).performClick()
        val group = groupChat(main)
        TestSupport.waitFor("the public thread") { threads(group).firstOrNull()?.startsWith("Group chat") == true }

        // Adding a message to the thread and then posting THREADS_UPDATED acts as an incoming
        // message. The badge is expected to rise to 1.
        ChatSDK.thread().getThread("public").messages.add(Message("public", "Anna Berger", "Hallo Lea", false))   // arrives
        ChatSDK.events().post(NetworkEvent(NetworkEvent.THREADS_UPDATED))
        TestSupport.waitFor("the group chat badge") { badge(main) == "1" }

        (group.childFragmentManager.fragments.first { it.arguments?.getBoolean("public") == true }.view as ListView).performItemClick(null, 0, 0)
        // Tapping the first public row produces a chat intent, and starting that intent is what
        // should clear the badge back to null.
        TestSupport.start(ChatActivity::class.java, TestSupport.nextStarted(main))
        TestSupport.waitFor("the badge cleared") { badge(main) == null }
    }

    @Test fun aLinkToAThreadOtherThanPrivateOpensThePublicTab() {
        // The link is set on ChApp without going through the splash screen. Its path segment is
        // not "private", so thread "public" is forwarded and the pager stays on page 0.
        ChApp.DEEPLINKDATA = Uri.parse("chapp://groupchat/other/thread/public")
        val main = TestSupport.startMain()
        assertEquals("public", TestSupport.nextStarted(main).getStringExtra("thread_id"))
        assertEquals(0, groupChat(main).requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test fun aChatPushGoesToTheRecipientsOnBothPlatforms() {
        // The push handler is called directly with two user ids and a thread id. Each of the two
        // pushes, one per platform key, must name both ids as custom_ids and carry group_id
        // "Gruppenchat".
        PushHandler().sendPushNotification(hashMapOf("userIds" to hashMapOf("2" to "Anna Berger", "4" to "Clara Weiss"), "threadId" to "t-9"))
        TestSupport.waitFor("two pushes") { pushes("t-9").size == 2 }
        assertEquals(setOf("BATCH-ANDROID-ORG1", "BATCH-IOS-ORG1"), pushes("t-9").map { it["apiKey"].asString }.toSet())
        pushes("t-9").map { it["body"].asJsonObject }.forEach {
            assertEquals("Gruppenchat", it["group_id"].asString)
            assertEquals(setOf("2", "4"), it["recipients"].asJsonObject["custom_ids"].asJsonArray.map { id -> id.asString }.toSet())
        }
    }
}
