/*
 * Holds a user string and a non-null plain name; as a plain class it has no value equality.
 */
package com.obvevik.changeapp.screens.aboutme.settings.data

class RemoveNicknameResponse(
        val user: String,
        val plainname: String)
