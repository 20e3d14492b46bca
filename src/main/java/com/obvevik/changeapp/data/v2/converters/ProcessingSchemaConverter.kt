/*
 * Converts ProcessingResponse records to ContractProcessing objects, one per input in input order,
 * through convert, convertMultiple and convertOne. Nested comments are not resolved here; each
 * entry becomes a placeholder ContractProcessingComment.
 */
package com.obvevik.changeapp.data.v2.converters

import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingResponse

import java.util.ArrayList

class ProcessingSchemaConverter : ISchemaConverter<ArrayList<ProcessingResponse>, ArrayList<ContractProcessing>>{

    override fun convert(v: ArrayList<ProcessingResponse>): ArrayList<ContractProcessing> {
        return convertMultiple(v)
    }

    private fun convertOne(v: ProcessingResponse): ContractProcessing {
        var comments = ArrayList<ContractProcessingComment>()
                 // A null or empty processingComments list leaves comments empty. The isEmpty test
                 // only skips a loop that would add nothing.
                 if(v.processingComments != null && !v.processingComments.isEmpty()) {
                for(comment in v.processingComments){
                    // Each entry goes into the uuid position. The contact and created date are
                    // null, the comment text and parent are empty, and every flag is false.
                    comments.add(ContractProcessingComment(comment, null,"",false,false,null,false,"",false))
                }
        }
        return ContractProcessing(
                v.uuid,
                v.title,
                v.subheadline,
                v.htmlContent,
                comments,
                v.deleted,
                v.following
        )
    }

    private fun convertMultiple(v: ArrayList<ProcessingResponse>): ArrayList<ContractProcessing> {
        val answer = ArrayList<ContractProcessing>()
        for(item in v){
            answer.add(convertOne(item))
        }
        return answer
    }
}
