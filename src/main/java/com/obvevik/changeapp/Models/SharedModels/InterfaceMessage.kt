/*
 * Declares a message whose sender is required but whose recipient may be null.
 */
package com.obvevik.changeapp.Models.SharedModels

import java.util.Date

interface InterfaceMessage {
  var uuid: String
  var sender: InterfaceContact
  var recipient: InterfaceContact?
  var message: String
  var isRead: Boolean
  var createdAt: Date
  var deleted: Boolean
}
