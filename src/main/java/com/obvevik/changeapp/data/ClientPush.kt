/*
 * Payload for sendClientPush, bundling a group id, message, deeplink and recipient list.
 */
package com.obvevik.changeapp.data

data class ClientPush(val group_id: String, val message: BatchMessage, val deeplink: String, val recipients: Recipients)
