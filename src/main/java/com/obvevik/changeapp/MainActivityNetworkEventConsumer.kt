package com.obvevik.changeapp

import co.chatsdk.core.events.NetworkEvent
import co.chatsdk.core.session.ChatSDK

import io.reactivex.functions.Consumer

/**
 * Each threads-updated event asks the chat SDK to recount unread messages.
 */
object MainActivityNetworkEventConsumer : Consumer<NetworkEvent> {
    override fun accept(networkEvent: NetworkEvent) {
        ChatSDK.thread().updateUnreadCount()
    }
}
