/*
 * Wraps a single deleted flag in a one-field data class.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

data class NoteDeletedResponse(
    val deleted: Boolean
)
