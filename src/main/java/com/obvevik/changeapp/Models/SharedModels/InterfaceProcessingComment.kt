/*
 * Declares a comment whose contact and creation date may be null, with anonymous, reported and
 * following flags.
 */
package com.obvevik.changeapp.Models.SharedModels

import java.util.Date

interface InterfaceProcessingComment {
  var uuid: String
  var parent: String
  var contact: InterfaceContact?
  var comment: String
  var createdAt: Date?
  var anonymous: Boolean
  var deleted: Boolean
  var reported: Boolean

  var following: Boolean
}
