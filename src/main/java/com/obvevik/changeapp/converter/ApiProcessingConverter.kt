/*
 * Converts a ProcessingResponse into a ContractProcessing by copying its title, text, HTML and
 * flags and wrapping each processingComments entry in a ContractProcessingComment. Only the entry
 * itself is kept, in the first position; author, comment text, flags, date and parent are filled
 * with null, empty strings or false, so these objects are not complete comments.
 */
package com.obvevik.changeapp.converter

import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingResponse

class ApiProcessingConverter : IModelConverter<ProcessingResponse, InterfaceProcessing> {
    override fun convert(data: ProcessingResponse): InterfaceProcessing {
        val listProc = ArrayList<ContractProcessingComment>()
        // A null or empty processingComments list produces an empty list rather than null.
        if (data.processingComments != null) {
            if (data.processingComments.isNotEmpty()) {
                for (pc in data.processingComments) {
                    listProc.add(
                        ContractProcessingComment(
                            pc,
                            null,
                            "",
                            false,
                            false,
                            null,
                            false,
                            "",
                            false
                        )
                    )
                }
            }
        }
        return ContractProcessing(
            data.uuid,
            data.title,
            data.subheadline,
            data.htmlContent,
            listProc,
            data.deleted,
            data.following
        )
    }
}
