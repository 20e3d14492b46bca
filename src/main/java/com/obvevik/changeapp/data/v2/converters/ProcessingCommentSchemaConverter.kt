/*
 * Converts ProcessingCommentResponse records to ContractProcessingComment objects and resolves
 * each comment's contact id against ContactsRepository. convert runs convertMultiple, which maps
 * items through convertOne in input order. A failed contact lookup does not drop the comment; a
 * placeholder contact is built instead.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentResponse

import java.util.ArrayList

class ProcessingCommentSchemaConverter : ISchemaConverter<ArrayList<ProcessingCommentResponse>, ArrayList<ContractProcessingComment>>{

    override fun convert(v: ArrayList<ProcessingCommentResponse>): ArrayList<ContractProcessingComment> {
        return convertMultiple(v)
    }

    private fun convertOne(v: ProcessingCommentResponse): ContractProcessingComment {
        // When the lookup returns null, this falls back to a ContractContact whose uuid is the
        // response's contact id and whose other fields are empty strings, zero counts or false. As
        // a result, every comment gets a non-null contact.
        var contact = ContactsRepository.getOneById(v.contact)
            ?: ContractContact(
                v.contact,
                "",
                "",
                "",
                "",
                false,
                ""
                ,0
                ,0
                ,"",
                false
            )
        val createdVal = DateConverter.toDate(v.createdAt)
        // A comment with no parent gets an empty string for parent and false for following, and
        // v.following is ignored. Replies copy both values from the response.
        if(v.parent == null) {
            return ContractProcessingComment(
                v.uuid,
                contact,
                v.comment,
                v.anonymous,
                v.reported,
                createdVal,
                v.deleted,
                "",
                false
            )
        }
        return ContractProcessingComment(
                v.uuid,
                contact,
                v.comment,
                v.anonymous,
                v.reported,
                createdVal,
                v.deleted,
                v.parent,
                v.following
        )
    }

    private fun convertMultiple(v: ArrayList<ProcessingCommentResponse>): ArrayList<ContractProcessingComment> {
        val answer = ArrayList<ContractProcessingComment>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
