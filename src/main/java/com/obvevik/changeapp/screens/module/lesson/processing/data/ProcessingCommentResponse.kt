/*
 * Raw processing comment from the API; contact is an Int and createdAt a String, so both need
 * converting for ContractProcessingComment.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

class ProcessingCommentResponse (
    val uuid: String,
    val contact: Int,
    val comment: String,
    val anonymous: Boolean,
    val createdAt: String,
    val deleted: Boolean,
    val parent: String,
    val reported: Boolean,
    val following: Boolean
) {
}
