/*
 * Room converters that store a list of ChallengeState as Gson JSON text and parse it back. The
 * TypeToken gives Gson the element type, so items come back as ChallengeState objects rather than
 * generic maps.
 */
package com.obvevik.changeapp.converter.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeState

class ProgressConverter {

    private val gson = Gson()

    @TypeConverter
    fun stringToProgress(value: String): List<ChallengeState> {
        return gson.fromJson(value, object : TypeToken<List<ChallengeState>>() {}.type)
    }

    @TypeConverter
    fun progressToString(progress: List<ChallengeState>?): String {
        return gson.toJson(progress)
    }
}
