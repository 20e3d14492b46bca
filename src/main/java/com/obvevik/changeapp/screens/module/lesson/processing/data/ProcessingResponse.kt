/*
 * Immutable holder for one processing: uuid, title, subheadline, HTML body, comment strings, and
 * deleted and following flags.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

class ProcessingResponse(val uuid : String,
                         val title : String,
                         val subheadline : String,
                         val htmlContent : String,
                         val processingComments : ArrayList<String>,
                         val deleted : Boolean,
                         val following : Boolean
) {
}
