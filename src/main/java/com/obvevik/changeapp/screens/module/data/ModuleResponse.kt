/*
 * A mutable module record in which lessons are plain strings, not lesson objects, and customerUuid
 * and internalName may be null.
 */
package com.obvevik.changeapp.screens.module.data

data class ModuleResponse(
        var uuid: String,
        var customerUuid: String?,
        var internalName: String?,
        var title: String,
        var status: String,
        var progress: Int,
        var progressIndicator: String,
        var lessons: ArrayList<String>,
        var image: String,
        var deleted: Boolean
)
