/*
 * Holds one chat message between two user ids; showDate marks which bubbles display their
 * timestamp.
 */
package com.obvevik.changeapp.screens.chat.data

class MessageResponse(
    val uuid: String,
    var createdAt: String,
    val isRead: Boolean,
    val sender: Int,
    val recipient: Int,
    val message: String,
    var showDate: Boolean
)
