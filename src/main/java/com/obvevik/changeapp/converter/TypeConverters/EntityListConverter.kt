/*
 * Lets Room store an ArrayList of String in one column as Gson JSON text and read it back; the
 * TypeToken keeps the String element type for Gson.
 */
package com.obvevik.changeapp.converter.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class EntityListConverter {
    @TypeConverter
    fun fromString(value: String): ArrayList<String> {
        val listType = object : TypeToken<ArrayList<String>>() {}.type
        return Gson().fromJson(value, listType)
    }
    @TypeConverter
    fun fromList(list: ArrayList<String>): String {
        return Gson().toJson(list)
    }
}
