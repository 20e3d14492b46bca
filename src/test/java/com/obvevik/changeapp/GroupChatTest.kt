package com.obvevik.changeapp

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.chatsdk.core.session.ChatSDK
import co.chatsdk.ui.chat.ChatActivity
import com.batch.android.Batch
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.chat.ChatContainerFragment
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun server() { TestSupport.startServer(); org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun badge(main: MainActivity, tab: Int): String? =
        (main.bottomNavigation.getChildAt(tab) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString() else null }

    @Test fun groupChatFromDeepLink() {
        PrefsHelper.setTutorialProgress(app, true)
        PrefsHelper.setCustomerId(app, TestSupport.ORG)
        PrefsHelper.setBatchId(app, "BATCH-ANDROID-ORG1")
        PrefsHelper.setBatchIdIOS(app, "BATCH-IOS-ORG1")
        val splash = TestSupport.start(SplashScreenActivity::class.java,
            Intent(app, SplashScreenActivity::class.java).setData(Uri.parse("chapp://groupchat/private/thread/t-7")))
        org.robolectric.Robolectric.buildActivity(LoginActivity::class.java, TestSupport.nextStarted(splash)).setup().pause().stop().destroy()
        println("A() " + ChatSDK.a() + " " + ChatSDK.a()?.push)
        TestSupport.signIn()
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the user") { ChAppManager.isInitialized.value == true }
        val main = TestSupport.start(MainActivity::class.java)
        val chat = TestSupport.nextStarted(main)
        println("CHAT " + chat.component + " " + chat.getStringExtra("thread_id"))
        TestSupport.waitFor("auth") { ChatSDK.auth().isAuthenticatedThisSession }
        TestSupport.waitFor("name") { ChatSDK.currentUser().name != null }
        println("NAME " + ChatSDK.currentUser().name + " AVATAR " + ChatSDK.currentUser().avatarURL + " " + Prefs.getLong("avatarFileSize", -1L))
        println("BATCH " + Batch.User.identifier + " " + AuthService.batchToken.value)
        val frag = main.supportFragmentManager.findFragmentById(R.id.frame_container)
        println("FRAG " + frag)
        val chatActivity = TestSupport.start(ChatActivity::class.java, chat)
        val root = chatActivity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val row = root.getChildAt(2) as ViewGroup
        (row.getChildAt(0) as EditText).setText("Hallo zusammen")
        row.getChildAt(1).performClick()
        TestSupport.waitFor("pushes") { TestSupport.server!!.outbox.count { it.get("kind").asString == "batch-push" } >= 2 }
        println("OUTBOX " + TestSupport.server!!.outbox)
        if (frag is ChatContainerFragment) {
            val pager = frag.requireView().findViewById<ViewPager>(R.id.viewPager)
            println("PAGER " + pager.currentItem)
            val tabs = frag.requireView().findViewById<TabLayout>(R.id.tabLayout)
            println("TABS " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        }
        ChatSDK.thread().getThread("public").messages.add(co.chatsdk.core.dao.Message("public", "Anna", "Hi", false))
        ChatSDK.events().post(co.chatsdk.core.events.NetworkEvent(co.chatsdk.core.events.NetworkEvent.THREADS_UPDATED))
        TestSupport.waitFor("group badge") { badge(main, 2) != null }
        println("GBADGE " + badge(main, 2))
    }
}
