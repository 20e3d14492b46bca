package com.obvevik.changeapp.screens.chat.data

// Antwort des Servers auf markAsRead
class MarkAsReadResponse(
    val setToRead: Boolean
)
