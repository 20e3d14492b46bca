/*
 * Holds one contact's fields as a data class with mutable properties, so equality and copy come
 * from the data class.
 */
package com.obvevik.changeapp.screens.contact.data

data class ContactResponse(
    var uuid: Int,
    var lastName: String,
    var firstName: String,
    var emailAddress: String,
    var pseudonym: String,
    var anonymous: Boolean,
    var currentModuleTitle: String,
    var achievementPoints: Int,
    var numberOfComments: Int,
    var image: String,
    var deleted: Boolean
)
