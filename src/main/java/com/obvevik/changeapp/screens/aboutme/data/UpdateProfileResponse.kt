/*
 * Carries one read-only user value, typed as a plain String.
 */
package com.obvevik.changeapp.screens.aboutme.data

class UpdateProfileResponse (

    val user: String
)
