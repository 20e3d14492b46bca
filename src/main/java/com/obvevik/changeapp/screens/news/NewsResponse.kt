/*
 * Holds one news item's fields, with dates kept as strings, optional page-builder content beside
 * the HTML body, and a deleted flag.
 */
package com.obvevik.changeapp.screens.news

import com.obvevik.changeapp.screens.home.data.PageBuilder

data class NewsResponse(
        var uuid: String,
        var title: String,
        var subheadline: String,
        var teaser: String,
        var htmlContent: String,
        var pageBuilderContent: PageBuilder?,
        var deleted: Boolean,
        var image: String,
        var eventDate: String,
        var validFrom: String,
        var validTo: String
)
