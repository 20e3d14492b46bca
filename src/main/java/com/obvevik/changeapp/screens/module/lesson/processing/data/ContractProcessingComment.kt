/*
 * Mutable implementation of InterfaceProcessingComment with contact, text, flags, creation date
 * and parent reference.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceContact
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import java.util.Date

/**
 * contact and createdAt are nullable here, while ProcessingCommentResponse carries them as a
 * non-null Int and String.
 */
class ContractProcessingComment (
    override var uuid: String,
    override var contact: InterfaceContact?,
    override var comment: String,
    override var anonymous: Boolean,
    override var reported: Boolean,
    override var createdAt: Date?,
    override var deleted: Boolean,
    override var parent: String,
    override var following: Boolean
) : InterfaceProcessingComment {
}
