/*
 * Declares mutable contact fields; unlike the other shared models, whose uuids are Strings, its
 * uuid is an Int, so it cannot be matched against them without conversion.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceContact {
  var uuid: Int
  var firstName: String
  var lastName: String
  var pseudonym: String
  var anonymous: Boolean
  var achievementPoints: Int
  var numberOfComments: Int
  var deleted: Boolean
  var emailAddress: String

  var currentModuleTitle: String
  var image: String
}
