package com.obvevik.changeapp

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.chat.ChatDetailActivity
import com.obvevik.changeapp.screens.chat.ChatFragment
import com.obvevik.changeapp.screens.chat.data.ChatRepository
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @Before fun server() { TestSupport.startServer(); org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun main(): MainActivity {
        TestSupport.signIn()
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the user") { ChAppManager.isInitialized.value == true }
        val main = TestSupport.start(MainActivity::class.java)
        TestSupport.waitFor("the home tab") { main.supportFragmentManager.findFragmentById(R.id.frame_container) != null }
        return main
    }

    private fun badge(main: MainActivity, tab: Int): String? =
        (main.bottomNavigation.getChildAt(tab) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString() else null }

    private fun rows(rv: RecyclerView, vararg ids: Int): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return (0 until rv.childCount).map { i -> ids.joinToString("|") { id -> rv.getChildAt(i).findViewById<TextView>(id)?.let { t -> "" + t.text + (if (t.visibility == 0) "" else "(hidden)") } ?: "-" } }
    }

    @Test fun conversationsReadAndAnswered() {
        val main = main()
        try { TestSupport.waitFor("the badge") { badge(main, 3) != null } } catch (e: Exception) {
            println("DIAG " + ChatRepository.get().value + " " + ChatRepository.messageCount.value + " " + com.obvevik.changeapp.screens.contact.data.ContactsRepository.getOneById(4) + " " + ChAppManager.currentUser?.id + " " + ChApp.UNREAD_COUNTER_MESSAGES)
            ChatRepository.refreshAll()
            Thread.sleep(3000)
            TestSupport.waitFor("x", 3000) { false }
        }
        println("BADGE " + badge(main, 3))
        main.bottomNavigation.getChildAt(3).performClick()
        TestSupport.waitFor("the messages tab") { main.supportFragmentManager.findFragmentById(R.id.frame_container) is ChatFragment }
        val rv = main.supportFragmentManager.findFragmentById(R.id.frame_container)!!.requireView().findViewById<RecyclerView>(R.id.chatRecyclerView)
        TestSupport.waitFor("the conversations") { rows(rv, R.id.chatName).size >= 2 }
        println("CONVS " + rows(rv, R.id.chatName, R.id.chatLastMessage, R.id.chatDate, R.id.chatUnread))
        rv.getChildAt(0).performClick()
        val next = TestSupport.nextStarted(main)
        val detail = TestSupport.start(ChatDetailActivity::class.java, next)
        val mrv = detail.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        TestSupport.waitFor("the messages") { rows(mrv, R.id.messageText).isNotEmpty() }
        println("TITLE " + detail.findViewById<TextView>(R.id.customTitleText).text)
        println("MSGS " + rows(mrv, R.id.messageText, R.id.timestampTextView))
        detail.findViewById<EditText>(R.id.messageInput).setText("Gern, um drei?")
        detail.findViewById<android.view.View>(R.id.messageSendButton).performClick()
        TestSupport.waitFor("the sent message") { rows(mrv, R.id.messageText).any { it.contains("um drei") } }
        println("MSGS2 " + rows(mrv, R.id.messageText, R.id.timestampTextView))
        TestSupport.waitFor("the badge gone") { badge(main, 3) == null }
        println("BADGE2 " + badge(main, 3) + " " + ChatRepository.messageCount.value)
    }
}
