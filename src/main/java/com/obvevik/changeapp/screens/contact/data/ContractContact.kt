/*
 * Holds one contact's values as mutable properties for InterfaceContact, each defaulting to zero,
 * empty text or false, plus a highlighted flag outside the interface.
 */
package com.obvevik.changeapp.screens.contact.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceContact

/**
 * A plain class, not a data class, so instances compare by identity.
 */
class ContractContact(

    override var uuid: Int = 0,
    override var lastName: String = "",
    override var firstName: String = "",

    override var emailAddress: String = "",

    override var pseudonym: String = "",
    override var anonymous: Boolean = false,
    override var currentModuleTitle: String = "",

    override var achievementPoints: Int = 0,

    override var numberOfComments: Int = 0,
    override var image: String = "",

    override var deleted: Boolean = false,

    // contract specific value
    var highlighted: Boolean = false

) : InterfaceContact
