/*
 * Response to posting a processing comment, carrying only a uuid.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

class ProcessingCommentPostResponse (
    val uuid: String
) {
}
