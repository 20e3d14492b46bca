/*
 * Declares a Retrofit interface that posts a ClientPush and emits the raw response through an
 * Observable; create() builds it from the API URL and REST key in string resources.
 */
package com.obvevik.changeapp.data

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.buildRetroClient
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface BatchClient {
    @POST
    fun sendClientPush(@Url url: String, @Body payload: ClientPush): Observable<Response<ResponseBody>>

    companion object {
        fun create(): BatchClient {
            val batchRestKey = ChApp.instance.getString(R.string.batch_rest_key)
            return buildRetroClient(ChApp.instance.getString(R.string.batch_api_url), BatchClient::class.java, Pair("X-Authorization",
                    batchRestKey))
        }
    }
}
