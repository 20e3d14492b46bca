/*
 * Keeps app-wide, in-memory copies of processings and their comments, fed by observers that stay
 * registered for the process lifetime. On first access it starts observing ChApp's processing
 * source. Each non-null list replaces processingList, and the first one also registers a single
 * comment observer, whose lists replace commentsList. Lookups by uuid read those lists directly,
 * so they return null or empty until the matching emission has arrived.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

import androidx.lifecycle.MutableLiveData
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment

object ProcessingRepository {
    private var processings = MutableLiveData<List<InterfaceProcessing>>()
    private var processingList = ArrayList<ContractProcessing>()
    private var comments = MutableLiveData<List<InterfaceProcessingComment>>()
    private var commentsList = ArrayList<ContractProcessingComment>()

    private var _isLoading = MutableLiveData<Boolean>()
    private var _isError = MutableLiveData<Boolean>()
    private var commentsObserved = false

    /**
     * Runs on first access to the object; ChApp.processingRepository must already be set or the !!
     * throws.
     */
    init {
        _isLoading.postValue(true)
        ChApp.processingRepository!!.get().observeForever {
            if (it != null) {
                processingList = it
                processings.postValue(processingList)
                // Comments are observed once processings have arrived; later emissions add no
                // second observer.
                retrieveComments()
                _isLoading.postValue(false)
                _isError.postValue(false)
            }
        }

    }
    fun getProcessing(byId : String) : InterfaceProcessing? = processingList.firstOrNull { it.uuid == byId }
    /**
     * Copies the processing's comments into a new list; an unknown id or a null comment collection
     * yields an empty list.
     */
    fun getCommentsByProcessing(id : String) : List<InterfaceProcessingComment> {
        val comments = ArrayList<InterfaceProcessingComment>()
        val processing = processingList.find { it.uuid == id }
        processing?.processingComments?.forEach { comments.add(it) }
        return comments
    }

    fun getComment(byId : String) : InterfaceProcessingComment? = commentsList.firstOrNull { it.uuid == byId }

    internal fun retrieveComments() {
        if (commentsObserved) return
        commentsObserved = true
        ChApp.commentRepository!!.get().observeForever {
            if (it != null) {
                commentsList = it
                comments.postValue(commentsList)
            }
        }
    }
}
