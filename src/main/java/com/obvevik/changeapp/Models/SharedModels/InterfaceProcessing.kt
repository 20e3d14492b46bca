/*
 * Declares a processing entry with HTML content, its comment list and a following flag.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceProcessing {
  var uuid: String
  var title: String
  var subheadline: String
  var htmlContent: String
  var deleted: Boolean
  var processingComments: List<InterfaceProcessingComment>

  var following: Boolean
}
