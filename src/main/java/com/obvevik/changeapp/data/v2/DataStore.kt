/*
 * Converts each body a DataRetriever delivers into the model type and republishes it through get,
 * while exposing the retriever's loading and error LiveData unchanged. The constructor subscribes
 * with observeForever before triggering the first fetch, so every DataStore fetches on creation
 * and keeps its observer.
 */
package com.obvevik.changeapp.data.v2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.obvevik.changeapp.data.v2.converters.ISchemaConverter

class DataStore<R, M> (private val dataRetriever: DataRetriever<R>,
               private val converter: ISchemaConverter<R, M>
) {

    private var model = MutableLiveData<M>()

    init {
        dataRetriever.store.observeForever(object : Observer<R> {
            override fun onChanged(o: R) {
                convertSchema(o)
            }

        })
        dataRetriever.fetch()
    }

    @get:JvmName("getIsLoading")
    val isLoading: LiveData<Boolean>
        get() = dataRetriever.isLoading

    @get:JvmName("getIsError")
    val isError: LiveData<String>
        get() = dataRetriever.isError

    fun get(): LiveData<M> {
        return model
    }

    fun reload() {
        dataRetriever.fetch()
    }

    private fun convertSchema(o: R) {
        // Only non-null ArrayList payloads are converted; anything else leaves the model
        // unchanged.
        if (o != null && o is ArrayList<*>) {
            model.postValue(converter.convert(o))
        }
    }

    private fun persist(o: R) {}

}
