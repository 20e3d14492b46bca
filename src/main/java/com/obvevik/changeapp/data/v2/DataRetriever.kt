/*
 * Runs one Retrofit call asynchronously and reports through LiveData: store holds the last
 * successful non-null body, isLoading holds a flag, and isError holds a message that is null while
 * no error stands. Every update uses postValue, so values reach observers on the main thread, and
 * rapid successive posts may collapse into the last one.
 */
package com.obvevik.changeapp.data.v2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataRetriever<R>(private val call: Call<R>) {

    val isError = MutableLiveData<String>()
    val isLoading = MutableLiveData<Boolean>()

    private var model = MutableLiveData<R>()
    // STORE
    private var data: R? = null
    val store: LiveData<R> = model

    init {
        isError.postValue(null)
        isLoading.postValue(false)
    }

    fun fetch() {
        try {
            isLoading.postValue(true)
            // An error from an earlier fetch no longer holds.
            isError.postValue(null)
            // an already executed call cannot be enqueued again, so a fresh copy is used
            val call = if (call.isExecuted) call.clone() else call

            call.enqueue(callback)
        } catch (iSE: IllegalStateException) {
            errorRetrievingData("Probleme mit Status bei http, /fixme")
        } catch (e: Exception) {
            errorRetrievingData()
        }
    }

    private val callback = object : Callback<R> {
        override fun onFailure(call: Call<R>, t: Throwable) {
            errorRetrievingData()
        }

        override fun onResponse(call: Call<R>, response: Response<R>) {
            if (response.isSuccessful) {
                // A successful response without a body publishes nothing to store, though loading
                // still ends.
                if (response.body() != null) {
                    data = response.body()
                    data?.let(this@DataRetriever::notifyObservers)
                }

                isLoading.postValue(false)
            } else {
                // Non-2xx responses are reported like transport failures, with the default
                // message.
                errorRetrievingData()
            }
        }
    }

    private fun notifyObservers(scheme: R) {
        model.postValue(scheme)
    }

    /**
     * Ends loading and wraps the message in a fixed prefix, so a call with no argument posts the
     * default text inside the parentheses.
     */
    private fun errorRetrievingData(
        message: String = "Fehler beim Abrufen der Daten"
    ) {
        isLoading.postValue(false)
        isError.postValue("Es trat ein Fehler auf. ($message)")
    }
}
