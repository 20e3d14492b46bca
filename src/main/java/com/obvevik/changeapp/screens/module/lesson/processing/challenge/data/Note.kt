/*
 * Holds one note's text, challenge, creation time and deleted flag.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

import java.util.Date

data class Note(
    val uuid: String,
    val createdAt: Date,
    val note: String,
    val challenge: String,
    val deleted: Boolean
)
