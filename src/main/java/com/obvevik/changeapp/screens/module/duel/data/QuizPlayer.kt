/*
 * Immutable quiz participant record; all four fields must be supplied, since none has a default.
 */
package com.obvevik.changeapp.screens.module.duel.data

data class QuizPlayer(
    val id: Int,
    val name: String,
    val img: String,
    val batchId: String
)
