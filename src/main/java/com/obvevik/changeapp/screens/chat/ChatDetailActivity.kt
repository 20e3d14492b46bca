/*
 * The title shows the partner's pseudonym if they are anonymous, else their full name. The send
 * button hands non-blank text to ChatRepository and clears the input. The message list reloads
 * from getConversation each time ChatRepository's conversation list emits, and the repository's
 * loading and error LiveData drive the spinner and a one-time toast.
 */
package com.obvevik.changeapp.screens.chat

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.chat.data.ChatRepository
import com.obvevik.changeapp.screens.chat.data.MessageAdapter
import com.obvevik.changeapp.screens.contact.data.ContactsRepository

/**
 * The conversation with one contact, given by the Int extra "CONVERSATION_CONTACT_ID". Opening it
 * marks the partner's messages as read; sent messages show up after ChatRepository's refresh.
 */
class ChatDetailActivity : BaseActivity() {

    /**
     * Stays 0 when the extra is missing; every repository call then uses that id.
     */
    private var contactId = 0
    private lateinit var adapter: MessageAdapter
    private lateinit var messagesRv: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail)
        contactId = intent.getIntExtra("CONVERSATION_CONTACT_ID", 0)

        // An unknown id leaves the title as the layout sets it.
        ContactsRepository.getOneById(contactId)?.let {
            findViewById<TextView>(R.id.customTitleText).text =
                    if (it.anonymous) it.pseudonym else it.firstName + " " + it.lastName
        }
        findViewById<ImageView>(R.id.customBackButton).setOnClickListener { finish() }

        adapter = MessageAdapter(this, listOf())
        messagesRv = findViewById(R.id.messagesRecyclerView)
        // stackFromEnd keeps the newest messages at the bottom when the list is shorter than the
        // screen.
        messagesRv.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messagesRv.adapter = adapter

        val input = findViewById<EditText>(R.id.messageInput)
        findViewById<Button>(R.id.messageSendButton).setOnClickListener {
            val text = input.text.toString()
            // Input of only spaces sends nothing and keeps the text in the field.
            if (text.isNotBlank()) {
                ChatRepository.sendMessage(contactId, text)
                input.text.clear()
            }
        }

        // getConversation answers once, so it is asked again whenever the repository reloads.
        ChatRepository.get().observe(this, Observer { loadConversation() })

        val progress = findViewById<ProgressBar>(R.id.messagesProgress)
        ChatRepository.isLoading.observe(this, Observer {
            progress.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        ChatRepository.isError.observe(this, Observer {
            if (!it.isNullOrEmpty()) {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                // Shown once; the next screen observing the error should not repeat it.
                ChatRepository.isError.value = ""
            }
        })

        // Runs on every onCreate, so it runs again when a configuration change recreates the
        // activity.
        ChatRepository.markAsRead(contactId)
    }

    private fun loadConversation() {
        ChatRepository.getConversation(contactId).observe(this, Observer {
            adapter.addItems(it)
            // Scrolls to the newest message after each load; an empty list skips the scroll, which
            // would otherwise target position -1.
            if (it.isNotEmpty()) messagesRv.scrollToPosition(it.size - 1)
        })
    }
}
