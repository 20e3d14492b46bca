/*
 * Lists the custom ids a ClientPush is addressed to.
 */
package com.obvevik.changeapp.data

data class Recipients(val custom_ids: List<String>)
