/*
 * Declares mutable challenge fields: text and HTML content, available time, start, sort position,
 * type, and completion and deletion flags.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceChallenge {
  var uuid: String
  var title: String
  var subheadline: String
  var htmlContent: String
  var availableTime: Int
  var startedAt: String
  var sortPosition: Int
  var completed: Boolean
  var type: String
  var deleted: Boolean
}
