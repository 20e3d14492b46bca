/*
 * Mutable implementation of InterfaceProcessing holding the title, subheadline, HTML content,
 * comments, and deleted and following flags.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment

/**
 * A plain class rather than a data class, so equality is by reference.
 */
class ContractProcessing(
    override var uuid: String,
    override var title: String,
    override var subheadline: String,
    override var htmlContent: String,
    override var processingComments: List<InterfaceProcessingComment>,
    override var deleted: Boolean,
    override var following: Boolean
): InterfaceProcessing {
}
