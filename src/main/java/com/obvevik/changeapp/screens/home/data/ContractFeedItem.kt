/*
 * A mutable home-feed entry that the feed converter builds from FeedItemResponse; the image,
 * subheadline and page layout may each be null.
 */
package com.obvevik.changeapp.screens.home.data

class ContractFeedItem(
    var uuid: String,
    var type: Int,
    var title: String,
    var subtitle: String,
    var createdAt: Long,
    var description: String,
    var detailsUuid: String,
    var image: String? = null,
    var subheadline: String? = null,
    var pageBuilder: PageBuilder? = null
)
