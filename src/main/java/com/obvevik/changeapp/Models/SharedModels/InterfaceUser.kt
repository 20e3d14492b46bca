/*
 * Declares the user profile, where both names and the current module may be null, plus a nested
 * interface for login and registration.
 */
package com.obvevik.changeapp.Models.SharedModels

interface InterfaceUser {
  var emailAddress: String
  var firstName: String?
  var lastName: String?
  var pseudonym: String
  var anonymous: Boolean
  var image: String
  var achievementPoints: Int

  var currentModule: InterfaceModule?

  interface InterfaceUserStaticMethods {
    // Unless overridden, this and register throw NotImplementedError instead of returning null.
    fun authenticate(login: String, password: String): InterfaceUser? {
      throw NotImplementedError()
    }

    fun register(firstname: String, lastname: String, email: String, password: String): InterfaceUser? {
      throw NotImplementedError()
    }
  }
}
