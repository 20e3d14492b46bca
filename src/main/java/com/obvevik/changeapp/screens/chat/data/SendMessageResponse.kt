/*
 * Wraps a single uuid string as an immutable response value.
 */
package com.obvevik.changeapp.screens.chat.data

class SendMessageResponse(val uuid: String)
