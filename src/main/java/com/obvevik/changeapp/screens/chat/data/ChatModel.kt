package com.obvevik.changeapp.screens.chat.data

import com.obvevik.changeapp.screens.contact.data.ContractContact
import java.util.Date

/**
 * One conversation as ChatRepository builds it: the partner, all messages exchanged with them,
 * the time of the newest one and how many of the partner's messages are still unread.
 */
data class ChatModel(
    val contact: ContractContact,
    val messages: List<MessageResponse>,
    val newestMessage: Date,
    val unreadCount: Int,
    val read: Boolean
)
