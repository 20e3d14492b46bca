/*
 * Mutable holder for one user's account and profile fields; only enabled has a default (true), so
 * callers must pass every other value.
 */
package com.obvevik.changeapp.auth

class UserResponse(
    var id: Int,
    var lastName: String,
    var firstName: String,
    var emailAddress: String,
    var enabled: Boolean = true,
    var pseudonym: String,
    var anonymous: Boolean,
    var currentModule: String,
    var achievementPoints: Int,
    var numberOfComments: Int,
    var image: String,
    var deleted: Boolean
)
