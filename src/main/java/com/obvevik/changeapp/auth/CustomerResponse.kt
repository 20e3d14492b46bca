/*
 * Immutable customer record; data class provides equals, hashCode, copy.
 */
package com.obvevik.changeapp.auth

data class CustomerResponse(
    val uuid: String,
    val title: String,
    val appRole: String
)
