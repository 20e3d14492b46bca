/*
 * Redemption outcome: 200 carries the customer and push keys, and 404 carries nulls.
 */
package com.obvevik.changeapp.screens.public_

data class BrandingModel(
    val responseCode: Int,
    val customerId: String?,
    val batchId: String?,
    val batchIdIOS: String?
)
