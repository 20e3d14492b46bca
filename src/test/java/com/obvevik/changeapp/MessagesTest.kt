package com.obvevik.changeapp

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.TestSupport.rows
import com.obvevik.changeapp.screens.chat.ChatDetailActivity
import com.obvevik.changeapp.screens.chat.ChatFragment
import com.obvevik.changeapp.screens.chat.data.ChatRepository
import com.obvevik.changeapp.screens.chat.data.MessageResponse
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Private messages: the conversations with their unread counts, unread ones first, the badge; a conversation read and answered. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @Before fun server() = TestSupport.startServer()
    @After fun close() = TestSupport.closeMain()

    private fun badge(main: MainActivity): String? =
            (main.bottomNavigation.getChildAt(3) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString() else null }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** A bubble: ">" sent, "<" received, its text and whether it shows its date line. */
    private fun bubble(row: View) = (if ((row as LinearLayout).gravity and Gravity.END == Gravity.END) "> " else "< ") + text(row, R.id.messageText) +
            (if (text(row, R.id.timestampTextView).contains(" um ")) " @" else "")

    @Test fun aConversationIsReadAndAnswered() {
        assertEquals(200, TestSupport.postAs("anna.berger@example.org", "Anna-2024!", "message", "message" to "Hast du kurz Zeit?", "contact" to "1"))
        val main = TestSupport.startMain()
        TestSupport.waitFor("the messages badge") { badge(main) == "2" }
        main.bottomNavigation.getChildAt(3).performClick()
        TestSupport.waitFor("the messages tab") { main.supportFragmentManager.findFragmentById(R.id.frame_container)?.view != null }
        val chats = (main.supportFragmentManager.findFragmentById(R.id.frame_container) as ChatFragment).requireView().findViewById<RecyclerView>(R.id.chatRecyclerView)
        TestSupport.waitFor("the conversations") { rows(chats).size == 2 }
        assertEquals(listOf("Anna Berger: Hast du kurz Zeit? 1", "Clara Weiss: Duell heute Nachmittag? 1"),
                rows(chats).map { "${text(it, R.id.chatName)}: ${text(it, R.id.chatLastMessage)} ${text(it, R.id.chatUnread)}" })

        rows(chats)[0].performClick()
        val chat = TestSupport.start(ChatDetailActivity::class.java, TestSupport.nextStarted(main))
        val messages = chat.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        assertEquals("Anna Berger", chat.findViewById<TextView>(R.id.customTitleText).text)
        val read = listOf("< Hallo Lea, hast du die Lektion schon gehört? @", "> Ja, gestern auf dem Heimweg.", "< Hast du kurz Zeit? @")
        TestSupport.waitFor("the messages") { rows(messages).map(::bubble) == read }
        TestSupport.waitFor("the conversation read") { badge(main) == "1" }
        chat.findViewById<EditText>(R.id.messageInput).setText("Ja, um drei.")
        chat.findViewById<View>(R.id.messageSendButton).performClick()
        // Back from the server; within five minutes of the last one, so without a date line of its own.
        TestSupport.waitFor("the answer") { rows(messages).map(::bubble) == read + "> Ja, um drei." }
        assertEquals("1", badge(main))   // an own message, unread by Anna, does not count
    }

    @Test fun conversationsGroupByPartnerCountTheirUnreadOnlyAndSkipStrangers() {
        val main = TestSupport.startMain()
        TestSupport.waitFor("the server's conversations") { ChatRepository.get().value?.isNotEmpty() == true && ChatRepository.isLoading.value == false }
        fun m(id: String, time: String, read: Boolean, from: Int, to: Int) = MessageResponse(id, "2024-06-01T$time:00Z", read, from, to, id, false)
        ChatRepository.handleResponse(arrayListOf(
                m("a3", "10:20", true, 2, 1), m("a1", "10:00", true, 2, 1), m("a2", "10:03", false, 1, 2),   // Anna: only the own message unread
                m("c2", "09:00", false, 4, 1), m("c1", "08:00", false, 4, 1),                                 // Clara: two unread
                m("x1", "11:00", false, 99, 1)))                                                              // no contact: left out
        val conversations = TestSupport.valueOf(ChatRepository.get(), "the conversations") { it.any { c -> c.messages.any { m -> m.uuid == "c1" } } }
        assertEquals(listOf(4 to listOf("c1", "c2"), 2 to listOf("a1", "a2", "a3")), conversations.map { it.contact.uuid to it.messages.map { m -> m.uuid } })
        assertEquals(listOf(2, 0), conversations.map { it.unreadCount })
        TestSupport.waitFor("the badge") { badge(main) == "2" }
        // A date line opens the conversation and each gap of more than five minutes; inside a burst it stays on the earlier message.
        assertEquals(listOf(true, false, true), TestSupport.valueOf(ChatRepository.getConversation(2), "Anna's messages").map { it.showDate })

        ChatRepository.refreshAll()   // back to the server's messages for the next test
        TestSupport.waitFor("the server's conversations") { ChatRepository.get().value!!.none { it.messages.any { m -> m.uuid == "c1" } } }
    }
}
