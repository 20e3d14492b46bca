/*
 * A Batch push interceptor that decides, before a notification is built, whether to show it. It
 * drops pushes whose deeplink points at the chat currently open in the chat SDK, increments the
 * app's unread message counter for new chat message pushes, and refreshes shortcuts.
 */
package com.obvevik.changeapp.helper

import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationCompat

import co.chatsdk.core.session.ChatSDK

import com.batch.android.BatchNotificationInterceptor
import com.batch.android.BatchPushPayload
import com.google.gson.JsonParser
import com.obvevik.changeapp.ChApp

import timber.log.Timber

class NotificationInterceptor : BatchNotificationInterceptor() {
    override fun getPushNotificationCompatBuilder(
        context: Context,
        defaultBuilder: NotificationCompat.Builder,
        pushIntentExtras: Bundle,
        notificationId: Int
    ): NotificationCompat.Builder? {
        try {
            // The Batch extra is parsed as JSON and its "i" field is taken as the message
            // identifier.
            val jsonData = pushIntentExtras.get("com.batch")
            val parser =  JsonParser()
            val json = parser.parse(jsonData.toString())
            val messageId = json.asJsonObject["i"]

            val payload = BatchPushPayload.payloadFromReceiverExtras(pushIntentExtras)
            // Suppress notifications for the chat that is currently open
            payload?.deeplink?.let{
                val uri = Uri.parse(it)
                if(uri?.lastPathSegment != null && uri.lastPathSegment == ChatSDK.config().activeChatId)
                    // Returning null tells Batch not to display this notification; the counter and
                    // shortcut steps below are skipped as well.
                    return null
            }
            val jsonString = messageId.toString()
            // The match is against the field's JSON text, so the identifier only has to contain
            // this word somewhere.
            if(jsonString.contains("NeueChatNachricht"))
            {
                ChApp.UNREAD_COUNTER_MESSAGES++
            }

            updateShortcuts()
        } catch (e: Exception) {
            // Any exception, such as a missing or non-object Batch extra, is logged and the
            // default builder is returned, so the notification is still shown but counting and the
            // shortcut update may be skipped.
            Timber.e(e)
        }
        return defaultBuilder
    }
}
