/*
 * Room converter pair that stores a PageBuilder as Gson JSON text, reusing one Gson instance. A
 * null PageBuilder is written as the text null.
 */
package com.obvevik.changeapp.converter.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvevik.changeapp.screens.home.data.PageBuilder

class PageBuilderConverter {

    private val gson = Gson()

    @TypeConverter
    fun stringToPb(value: String): PageBuilder {
        return gson.fromJson(value, object : TypeToken<PageBuilder>() {}.type)
    }

    @TypeConverter
    fun pbToString(pb: PageBuilder?): String {
        return gson.toJson(pb)
    }
}
