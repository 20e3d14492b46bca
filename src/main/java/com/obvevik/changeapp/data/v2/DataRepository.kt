/*
 * Pairs a Retrofit Call with a converter; build wraps both in a new DataStore, which starts
 * fetching at once.
 */
package com.obvevik.changeapp.data.v2

import com.obvevik.changeapp.data.v2.converters.ISchemaConverter
import retrofit2.Call

class DataRepository<T, P>(private val call: Call<T>, private val converter: ISchemaConverter<T, P>) {

    fun build(): DataStore<T, P> {
        return DataStore(DataRetriever(call), converter)
    }
}
