/*
 * Holds one user's profile; only id has a default (0), so every other field must be passed.
 */
package com.obvevik.changeapp.screens.aboutme.data

data class ContractUser(
    var id: Int = 0,
    var lastName: String,
    var firstName: String,
    var emailAddress: String,
    var enabled: Boolean,
    var pseudonym: String,
    var anonymous: Boolean,
    var achievementPoints: Int,
    var numberOfComments: Int,
    var image: String,
    var deleted: Boolean
)
