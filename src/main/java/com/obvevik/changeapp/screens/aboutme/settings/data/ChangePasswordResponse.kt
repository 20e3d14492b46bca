/*
 * Holds only a user string; as a data class it compares and prints by value.
 */
package com.obvevik.changeapp.screens.aboutme.settings.data

data class ChangePasswordResponse(
    val user: String
)
