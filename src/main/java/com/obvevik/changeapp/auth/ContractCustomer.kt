/*
 * Mutable customer record implementing InterfaceCustomer: uuid, title, app role.
 */
package com.obvevik.changeapp.auth

import com.obvevik.changeapp.Models.SharedModels.InterfaceCustomer

class ContractCustomer(
    override var uuid: String,
    override var title: String,
    override var appRole: String
) : InterfaceCustomer
