/*
 * Turns a ProcessingCommentResponse into an InterfaceProcessingComment, looking up the comment's
 * author in ContactsRepository by the contact id. If the repository has no match, a placeholder
 * contact stands in, so the result always has an author object. The creation time is parsed with
 * DateConverter.toDate before the comment is built.
 */
package com.obvevik.changeapp.converter

import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentResponse

class ApiProcessingCommentConverter : IModelConverter<ProcessingCommentResponse, InterfaceProcessingComment> {
    override fun convert(data: ProcessingCommentResponse): InterfaceProcessingComment {
        // The placeholder holds only the contact id and, in the sixth position, the comment's
        // reported flag; the other values are empty strings, zeros and false.
        val contact = ContractContact(
            data.contact,
            "",
            "",
            "",
            "",
            data.reported,
            "",
            0,
            0,
            "",
            false)
        val userObject = ContactsRepository.getOneById(data.contact) ?: contact
        val createdAtFormatted = DateConverter.toDate(data.createdAt)
        // Both branches differ only in the parent argument: a null parent is passed as an empty
        // string, and any other parent value is passed through unchanged.
        return if (data.parent == null) {
            ContractProcessingComment(
                data.uuid,
                userObject,
                data.comment,
                data.anonymous,
                data.reported,
                createdAtFormatted,
                data.deleted,
                "",
                data.following
            )
        } else {
            ContractProcessingComment(
                data.uuid,
                userObject,
                data.comment,
                data.anonymous,
                data.reported,
                createdAtFormatted,
                data.deleted,
                data.parent,
                data.following
            )
        }
    }
}
