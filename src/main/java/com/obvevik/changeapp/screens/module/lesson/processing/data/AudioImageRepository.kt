/*
 * Singleton that fetches audio-image records once from the API, converts each one to
 * InterfaceAudioImage, keeps them sorted by timestamp and looks them up by uuid. The fetch starts
 * in init, on first access to the object, and runs asynchronously through Retrofit's enqueue.
 * isInitialized is posted false first, and true only after a successful response with a non-null
 * body. Until then, getOneById returns null for every uuid. Failures are only logged and nothing
 * retries, so isInitialized can stay false.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

import androidx.lifecycle.MutableLiveData
import com.obvevik.changeapp.Models.SharedModels.InterfaceAudioImage
import com.obvevik.changeapp.converter.ApiAudioImageConverter
import com.obvevik.changeapp.converter.IModelConverter
import com.obvevik.changeapp.data.RetroClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

object AudioImageRepository {
    private var _modelConverter: IModelConverter<AudioImageResponse, InterfaceAudioImage> =
        ApiAudioImageConverter()
    /**
     * The callback replaces this list as a whole, so readers see the empty list until loading
     * succeeds.
     */
    private var model: List<InterfaceAudioImage> = mutableListOf()
    var isInitialized: MutableLiveData<Boolean> = MutableLiveData()

    init {
        isInitialized.postValue(false)
        getFromApi()
    }

    /**
     * Linear scan in which the first match wins if uuids repeat; returns null when the uuid is
     * absent or loading has not finished.
     */
    fun getOneById(uuid: String): InterfaceAudioImage? {
        var ret: InterfaceAudioImage? = null
        for (e in model) {
            if (e.uuid == uuid) {
                ret = e
                break
            }
        }
        return ret
    }

    private fun getFromApi() {

        val service = RetroClient.getInstance()
        val call = service.getAudioImages()

        call.enqueue(object : Callback<ArrayList<AudioImageResponse>?> {
            override fun onResponse(
                call: Call<ArrayList<AudioImageResponse>?>,
                response: Response<ArrayList<AudioImageResponse>?>
            ) {

                if (response.isSuccessful) {

                    val responseData = response.body()

                    val items = mutableListOf<InterfaceAudioImage>()

                    // A null body leaves model unchanged and isInitialized false.
                    responseData?.let {
                        for (response in it) {
                            items.add(_modelConverter.convert(response))
                        }
                        // Ascending order, so timestamps 30, 10, 20 become 10, 20, 30; the sort is
                        // stable, so equal timestamps keep their response order.
                        model = items.sortedBy { it.timestamp }.toList()
                        isInitialized.postValue(true)
                    }
                } else if (response.code() == 401) {
                    Timber.e("Nicht authorisiert!")
                } else {
                    Timber.e("Irgendwas ist da kaputt!")
                }

            }

            override fun onFailure(call: Call<ArrayList<AudioImageResponse>?>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
            }
        })
    }
}
