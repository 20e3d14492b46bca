/*
 * Holds a login token reply: user, token and optional push keys.
 */
package com.obvevik.changeapp.auth

import com.obvevik.changeapp.screens.public_.BrandingResponse

data class TokenResponse(
    val user: String,
    val token: String,
    val pushKeys: BrandingResponse.PushKeys?
)
