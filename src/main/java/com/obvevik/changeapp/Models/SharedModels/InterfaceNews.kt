package com.obvevik.changeapp.Models.SharedModels

import com.obvevik.changeapp.screens.home.data.PageBuilder
import java.util.Date

interface InterfaceNews {
  var uuid: String
  var validFrom: Date?
  var validTo: Date?
  var eventDate: Date?
  var title: String
  var htmlContent: String
  var deleted: Boolean

  /**
   * These three are never null, unlike the dates and pageBuilderContent.
   */
  var subheadline: String
  var image: String
  var teaser: String

  var pageBuilderContent: PageBuilder?
}
