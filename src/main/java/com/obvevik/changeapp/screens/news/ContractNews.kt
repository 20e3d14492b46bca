/*
 * Carries one news item in the mutable properties that InterfaceNews requires: text fields, an
 * optional PageBuilder layout, a deleted flag, an image string and three optional dates.
 */
package com.obvevik.changeapp.screens.news

import com.obvevik.changeapp.Models.SharedModels.InterfaceNews
import com.obvevik.changeapp.screens.home.data.PageBuilder

import java.util.Date

class ContractNews(
    override var uuid: String,
    override var title: String,
    override var subheadline: String,
    override var teaser: String,
    override var htmlContent: String,
    override var pageBuilderContent: PageBuilder?,
    override var deleted: Boolean,
    override var image: String,
    override var eventDate: Date?,
    override var validFrom: Date?,
    override var validTo: Date?
) : InterfaceNews
