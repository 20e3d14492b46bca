/*
 * A mutable reminder that overrides all five InterfaceReminder properties with vars; createdAt is
 * nullable, and deleted marks removal without dropping the object.
 */
package com.obvevik.changeapp.screens.home.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceReminder

import java.util.Date

class ContractReminder(
    override var uuid: String,
    override var title: String,
    override var description: String,
    override var createdAt: Date?,
    override var deleted: Boolean
) : InterfaceReminder
