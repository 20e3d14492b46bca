/*
 * A raw feed item as Retrofit returns it, with createdAt still a string, before conversion into
 * ContractFeedItem.
 */
package com.obvevik.changeapp.screens.home.data

class FeedItemResponse(
    val uuid: String,
    val type: Int,
    val createdAt : String,
    val description : String,
    val detailsUuid : String

)
