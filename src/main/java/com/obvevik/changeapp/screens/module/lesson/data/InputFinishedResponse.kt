/*
 * Immutable value pairing a user number and lesson string with a finished-input flag.
 */
package com.obvevik.changeapp.screens.module.lesson.data

data class InputFinishedResponse(
    val user: Int,
    val lesson: String,
    val finishedInput: Boolean
)
