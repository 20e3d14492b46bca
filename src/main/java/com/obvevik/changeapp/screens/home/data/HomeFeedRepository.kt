/*
 * A singleton that loads pages of the home feed. loadMore asks Retrofit for the feed sublist of a
 * uuid and converts the result into ContractFeedItem objects. It appends them to one shared list,
 * which callers observe through the LiveData that get returns. A failed request or an unsuccessful
 * response only shows a long toast, and nothing is retried.
 */
package com.obvevik.changeapp.screens.home.data

import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.converters.FeedSchemaConverter
import com.obvevik.changeapp.data.v2.converters.ISchemaConverter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object HomeFeedRepository {

    private var converter: ISchemaConverter<ArrayList<FeedItemResponse>, ArrayList<ContractFeedItem>> =
        FeedSchemaConverter()
    /**
     * This list holds every page loaded so far and is never cleared, so each load adds to it, and
     * the same list instance is posted again.
     */
    private var listOfFeedItems = arrayListOf<ContractFeedItem>()
    private var model = MutableLiveData<ArrayList<ContractFeedItem>>()

    fun get() : LiveData<ArrayList<ContractFeedItem>>{
        return model
    }

    /**
     * A blank uuid makes the call do nothing, with no request and no toast.
     */
    fun loadMore(uuid: String) {
        if(uuid.isNotBlank()) {

            var context = ChApp.getInstance().baseContext
            RetroClient.getInstance()
                .feedSublist(uuid).enqueue(object: Callback<ArrayList<FeedItemResponse>>{
                    override fun onFailure(call: Call<ArrayList<FeedItemResponse>>, t: Throwable) {
                        Toast.makeText(context, context.resources.getString(R.string.generic_error_loading_data),
                            Toast.LENGTH_LONG).show()
                    }

                    override fun onResponse(
                        call: Call<ArrayList<FeedItemResponse>>,
                        response: Response<ArrayList<FeedItemResponse>>
                    ) {
                        if(response.isSuccessful) {
                            // A successful but empty body is ignored.
                            response.body()?.takeIf { it.isNotEmpty() }?.let {data ->
                                listOfFeedItems.addAll(converter.convert(data))
                                // postValue hands the list to observers on the main thread, and
                                // they get the whole accumulated list, not only the new page.
                                model.postValue(listOfFeedItems)
                            }
                        } else {
                            Toast.makeText(context, context.resources.getString(R.string.generic_error_loading_data),
                                Toast.LENGTH_LONG).show()
                        }
                    }
                })

        }
    }
}
