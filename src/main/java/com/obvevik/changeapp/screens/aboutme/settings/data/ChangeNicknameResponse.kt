/*
 * Holds a user string and a nickname that may be null; as a plain class it has no value equality.
 */
package com.obvevik.changeapp.screens.aboutme.settings.data

class ChangeNicknameResponse(
        val user: String,
        val nickname: String?)
