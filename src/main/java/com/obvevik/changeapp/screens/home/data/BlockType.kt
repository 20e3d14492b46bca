/*
 * Enum for block kinds, where Gson maps the JSON strings image, html and button to these
 * constants.
 */
package com.obvevik.changeapp.screens.home.data

import com.google.gson.annotations.SerializedName

enum class BlockType {
    @SerializedName("image")
    IMAGE,
    @SerializedName("html")
    HTML,
    @SerializedName("button")
    BUTTON
}
