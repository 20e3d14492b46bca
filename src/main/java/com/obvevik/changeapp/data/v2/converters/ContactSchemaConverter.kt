/*
 * Converts ContactResponse records to ContractContact objects, one per input and in input order.
 * Only convert can be called from outside; it hands the list to convertMultiple, which maps each
 * item through convertOne.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.screens.contact.data.ContactResponse
import com.obvevik.changeapp.screens.contact.data.ContractContact

import java.util.ArrayList

class ContactSchemaConverter : ISchemaConverter<ArrayList<ContactResponse>, ArrayList<ContractContact>>{

    override fun convert(v: ArrayList<ContactResponse>): ArrayList<ContractContact> {
        return convertMultiple(v)
    }

    /**
     * Copies all eleven response fields by position, including the deleted flag, so each result
     * keeps the same deletion state as its response record.
     */
    private fun convertOne(v: ContactResponse): ContractContact {
        return ContractContact(
                v.uuid,
                v.lastName,
                v.firstName,
                v.emailAddress,
                v.pseudonym,
                v.anonymous,
                v.currentModuleTitle,
                v.achievementPoints,
                v.numberOfComments,
                v.image,
                v.deleted
        )
    }

    private fun convertMultiple(v: ArrayList<ContactResponse>): ArrayList<ContractContact> {
        val answer = ArrayList<ContractContact>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
