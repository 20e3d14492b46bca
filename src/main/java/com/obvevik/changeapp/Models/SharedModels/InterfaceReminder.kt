/*
 * Declares a reminder with title, description, deletion flag and a nullable creation date.
 */
package com.obvevik.changeapp.Models.SharedModels

import java.util.Date

interface InterfaceReminder {
  var uuid: String
  var title: String
  var createdAt: Date?
  var description: String
  var deleted: Boolean
}
