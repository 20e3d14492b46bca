/*
 * The messaging tab, fed by ChatRepository. The conversation list LiveData fills ChatAdapter and
 * toggles the empty text, the loading LiveData drives the pull-to-refresh spinner, and a pull
 * calls refreshAll. ChatAdapter keeps the last list and rebinds all rows on each update. Each row
 * shows the partner, the newest message, its date and an unread badge, and opens
 * ChatDetailActivity with the contact's uuid. The new-chat button loads ContactFragment through
 * MainActivity.
 */
package com.obvevik.changeapp.screens.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.chat.data.ChatModel
import com.obvevik.changeapp.screens.chat.data.ChatRepository
import com.obvevik.changeapp.screens.contact.ContactFragment

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Messaging tab: one row per conversation from ChatRepository, unread ones first. A tap opens the
 * conversation, the button picks a contact to write to.
 */
class ChatFragment : BaseFragment() {

    /**
     * Created with the fragment, so the same adapter is attached to each new RecyclerView when the
     * view is rebuilt.
     */
    private val chatAdapter = ChatAdapter()

    override fun getToolbarTitle(): Int? = R.string.navigation_bottom_messaging

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        val emptyText = view.findViewById<TextView>(R.id.chatEmptyText)
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.chatSwipeRefresh)
        // The spinner stops only through the isLoading observer below, not here.
        swipeRefresh.setOnRefreshListener { ChatRepository.refreshAll() }

        view.findViewById<RecyclerView>(R.id.chatRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = chatAdapter
        }

        // START_CHAT = true: a tapped contact opens the conversation with them.
        view.findViewById<Button>(R.id.chatNewButton).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(ContactFragment.newInstance(true))
        }

        ChatRepository.get().observe(viewLifecycleOwner, Observer { list ->
            chatAdapter.setItems(list ?: listOf())
            emptyText.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
        })
        ChatRepository.isLoading.observe(viewLifecycleOwner, Observer {
            // A null loading value counts as not loading.
            swipeRefresh.isRefreshing = it == true
        })
        return view
    }

    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.Holder>() {
        private var items: List<ChatModel> = listOf()
        /**
         * Day, month, year and 24-hour time, formatted with German locale rules.
         */
        private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)

        fun setItems(list: List<ChatModel>) {
            items = list
            // Every row is rebound on each update; no diffing is done.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar: ImageView = itemView.findViewById(R.id.chatAvatar)
            private val name: TextView = itemView.findViewById(R.id.chatName)
            private val lastMessage: TextView = itemView.findViewById(R.id.chatLastMessage)
            private val date: TextView = itemView.findViewById(R.id.chatDate)
            private val unread: TextView = itemView.findViewById(R.id.chatUnread)

            fun bind(chat: ChatModel) {
                val contact = chat.contact
                // Anonymous partners show their pseudonym and no picture, as in the contact list.
                name.text = if (contact.anonymous) contact.pseudonym else contact.firstName + " " + contact.lastName
                ImageHelper.loadImage(itemView.context, if (contact.anonymous) null else contact.image, avatar,
                        itemView.context.getDrawable(R.drawable.avatar_placeholder))
                // The preview is the message with the latest createdAt; an empty message list
                // leaves it blank.
                lastMessage.text = chat.messages.maxByOrNull { it.createdAt }?.message ?: ""
                // The date comes from newestMessage, not from the previewed message's createdAt.
                date.text = dateFormat.format(chat.newestMessage)
                unread.text = chat.unreadCount.toString()
                // A zero count hides the badge; the text is still set on every bind, so a recycled
                // row never shows a number left over from another conversation.
                unread.visibility = if (chat.unreadCount > 0) View.VISIBLE else View.GONE

                itemView.setOnClickListener {
                    val intent = Intent(itemView.context, ChatDetailActivity::class.java)
                    // ChatDetailActivity reads this key with getIntExtra, defaulting to 0.
                    intent.putExtra("CONVERSATION_CONTACT_ID", contact.uuid)
                    // This is the fragment's startActivity, reachable because both the adapter and
                    // the holder are inner classes.
                    startActivity(intent)
                }
            }
        }
    }
}
