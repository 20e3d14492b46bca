/*
 * Data class for a follow result: a uuid plus optional processing and comment strings.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

data class FollowResponse(
    val uuid: String,
    val processing: String?,
    val comment: String?
)
