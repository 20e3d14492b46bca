/*
 * Holds the text body that a ClientPush carries as its message.
 */
package com.obvevik.changeapp.data

data class BatchMessage(val body: String)
