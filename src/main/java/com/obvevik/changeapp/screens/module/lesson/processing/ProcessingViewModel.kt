/*
 * Backs a lesson's processing screen with LiveData for the processing model, its comment list, a
 * loading flag and an error flag. getProcessing finds the lesson in LessonsRepository and, if it
 * has a processing, calls retrieveProcessing. On success, retrieveProcessing converts the
 * response, starts fetchComments for the same uuid and publishes the model. postComment takes its
 * processing uuid from the current model value, so a model must already have been delivered, and
 * after a 200 reply it reloads the processing and with it the comments. The stored Retrofit calls
 * and all Rx subscriptions are ended in onCleared.
 */
package com.obvevik.changeapp.screens.module.lesson.processing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import com.obvevik.changeapp.converter.ApiProcessingCommentConverter
import com.obvevik.changeapp.converter.ApiProcessingConverter
import com.obvevik.changeapp.converter.IModelConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentPostResponse
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentResponse
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingResponse
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class ProcessingViewModel : ViewModel() {
    /**
     * Holds the current processing; postComment reads the uuid from here, so it expects
     * getProcessing to have delivered a value first.
     */
    private val model = MutableLiveData<InterfaceProcessing>()
    /**
     * Each fetch replaces the whole list instead of appending to it.
     */
    private val comments = MutableLiveData<ArrayList<InterfaceProcessingComment>>()
    private val processingResponseConverter: IModelConverter<ProcessingResponse, InterfaceProcessing> =
        ApiProcessingConverter()
    private val commentResponseConverter: IModelConverter<ProcessingCommentResponse, InterfaceProcessingComment> =
        ApiProcessingCommentConverter()
    /**
     * Loading and error flags are written with postValue, so callbacks may set them from any
     * thread; each request path sets loading to true at its start and back to false when it ends.
     */
    private var _isLoading = MutableLiveData<Boolean>()
    private var _isError = MutableLiveData<Boolean>()
    /**
     * A new request overwrites this reference, so onCleared can cancel only the most recent
     * processing call.
     */
    private var processingResponseCall: Call<ProcessingResponse>? = null
    private var commentResponseCall: Call<ProcessingCommentResponse>? = null
    private var commentPostResponseCall: Call<ProcessingCommentPostResponse>? = null

    // Declare a new CompositeDisposable
    private val disposable = CompositeDisposable()

    /**
     * An empty parentId, the default, posts a top-level comment; any other value posts a reply
     * under that parent comment.
     */
    fun postComment(comment: String, parentId: String = "") {
        this._isLoading.postValue(true) // Process of sending
        this._isError.postValue(false)  // Start from no error
        // Read once when posting starts; the success branch reuses this value to reload the
        // processing.
        val procId = this.model.value?.uuid

        if (parentId.isNotEmpty()) { // Comment on comment
            this.commentPostResponseCall =
                RetroClient.getInstance().postCommentForProcessingIdWithParent(comment, procId, parentId)
        } else { // Simple comment on processing
            this.commentPostResponseCall =
                RetroClient.getInstance().postCommentForProcessingId(comment, procId)
        }

        // Only status 200 counts as success here; any other code, for example 201 or 204, leaves
        // isError set to true.
        this.commentPostResponseCall!!.enqueue(object: Callback<ProcessingCommentPostResponse> {
            override fun onFailure(call: Call<ProcessingCommentPostResponse>, t: Throwable) {
                Timber.e("Fehler beim Posten des Kommentars")
                this@ProcessingViewModel._isLoading.postValue(false) // stop sending
                this@ProcessingViewModel._isError.postValue(true)    // trigger error
            }

            override fun onResponse(call: Call<ProcessingCommentPostResponse>, response: Response<ProcessingCommentPostResponse>) {
                if (response == null) {
                    Timber.e("Fehler beim Verarbeiten des PostComment-Aufrufs")
                    this@ProcessingViewModel._isLoading.postValue(false) // stop sending
                    this@ProcessingViewModel._isError.postValue(true)    // trigger error
                } else if(response.code() != 200) {
                    this@ProcessingViewModel._isLoading.postValue(false) // stop sending
                    this@ProcessingViewModel._isError.postValue(true)    // trigger error
                } else {
                    this@ProcessingViewModel._isLoading.postValue(false) // stop sending
                    this@ProcessingViewModel._isError.postValue(false)    // make sure to start from no error
                    // Reloading the processing also refetches its comments through
                    // retrieveProcessing, so the new comment reaches the comments LiveData.
                    this@ProcessingViewModel.retrieveProcessing(procId!!)
                }
            }
        })
    }

    /**
     * Returned as read-only LiveData, so observers cannot write the flag.
     */
    fun isLoading(): LiveData<Boolean> {
        return this._isLoading
    }

    fun isError(): LiveData<Boolean> {
        return this._isError
    }

    /**
     * All three stored Retrofit calls are cancelled here, and the Rx subscriptions disposed. Only
     * the latest call of each kind is held.
     */
    override fun onCleared() {
        processingResponseCall?.cancel()
        commentResponseCall?.cancel()
        commentPostResponseCall?.cancel()
        disposable.dispose()
    }

    fun getProcessing(lessonId: String): LiveData<InterfaceProcessing> {
        // If the lesson is unknown or has no processing, no request is made and the returned
        // LiveData keeps its previous value, or stays empty on the first call.
        val lesson = LessonsRepository.getOneById(lessonId)
        lesson?.processing?.let {
            this._isLoading.postValue(true)
            this._isError.postValue(false)
            retrieveProcessing(it.uuid)
        }
        return model
    }

    fun getComments(): LiveData<ArrayList<InterfaceProcessingComment>> {
        return comments
    }

    private fun retrieveProcessing(processingId: String) {
        processingResponseCall = RetroClient.getInstance().getProcessingById(processingId)
        processingResponseCall!!.enqueue(object : Callback<ProcessingResponse> {
            override fun onResponse(
                call: Call<ProcessingResponse>,
                response: Response<ProcessingResponse>
            ) {
                // isSuccessful accepts any 2xx code, unlike postComment, which requires exactly
                // 200.
                if (response.isSuccessful) {
                    val processingResponse = response.body()
                    val processing = processingResponseConverter.convert(processingResponse)
                    // Comments are requested before the model is posted; both loads clear the
                    // loading flag on their own, so isLoading can turn false before the comments
                    // arrive.
                    fetchComments(processing.uuid)
                    model.postValue(processing)
                    _isLoading.postValue(false)
                    _isError.postValue(false)
                } else {
                    // A 401 only changes the log message; both branches set the same flags.
                    if (response.code() == 401) {
                        Timber.e("Nicht authorisiert!")
                    } else {
                        Timber.e("Irgendwas ist da kaputt!")
                    }

                    _isLoading.postValue(false)
                    _isError.postValue(true)
                }
            }

            override fun onFailure(
                call: Call<ProcessingResponse>,
                t: Throwable
            ) {
                Timber.e("Prüfe deine Internetverbindung")
                _isLoading.postValue(false)
                _isError.postValue(true)
            }
        })
    }

    private fun fetchComments(procUuid: String) {
        // RetroFit Command
        val observable = RetroClient.getInstance().getProcessingCommentsById(procUuid)

        // Subscribe on another thread and observe on another thread
        disposable.add(
            observable.observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val allComments = ArrayList<InterfaceProcessingComment>()
                    // If the result is null, an empty list is posted, which clears the comments
                    // shown before.
                    it?.let {
                        for(comment in it) {
                            allComments.add(commentResponseConverter.convert(comment))
                        }
                    }

                    comments.postValue(allComments)
                    _isLoading.postValue(false)
                    _isError.postValue(false)
                }, {
                    _isLoading.postValue(false)
                    _isError.postValue(true)
                })
        )
    }

    /**
     * The callback receives true for a 2xx reply and false on a network failure; for a non-2xx
     * reply it is not called at all.
     */
    fun reportComment(uuid: String, type: Int, callback: (Boolean) -> Unit) {
        RetroClient.getInstance()
            .postReportComment(uuid, type)
            .enqueue(object: Callback<ProcessingCommentPostResponse> {
                override fun onResponse(call: Call<ProcessingCommentPostResponse>, response: Response<ProcessingCommentPostResponse>) {
                    if(response.isSuccessful) { callback(true) }
                }

                override fun onFailure(call: Call<ProcessingCommentPostResponse>, t: Throwable) {
                    Timber.e("Failed to submit report.")
                    callback(false)
                }
            })
    }

    /**
     * Both ids are optional and passed through as given; the result and any error are ignored, so
     * the loading and error flags are not touched.
     */
    fun followComment(processingUuid: String? = null, commentUuid: String? = null) {
        disposable.add(
            RetroClient.getInstance().followComment(processingUuid, commentUuid)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
        )
    }

    /**
     * Works like followComment: the result and errors are ignored and the flags stay unchanged.
     */
    fun unfollowComment(processingUuid: String? = null, commentUuid: String? = null) {
        disposable.add(
            RetroClient.getInstance().unfollowComment(processingUuid, commentUuid)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
        )
    }

}
