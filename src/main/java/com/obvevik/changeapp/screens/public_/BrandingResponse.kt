/*
 * Gson shape of the redeem response: a customer plus push keys for each platform.
 */
package com.obvevik.changeapp.screens.public_

data class BrandingResponse(
    val customer: String,
    val pushKeys: PushKeys
) {
    data class PushKeys(
        val ios: String,
        val android: String
    )
}
