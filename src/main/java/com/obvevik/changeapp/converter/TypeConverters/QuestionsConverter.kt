/*
 * Room converters that store an ArrayList of Question as Gson JSON text, reusing one Gson
 * instance.
 */
package com.obvevik.changeapp.converter.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvevik.changeapp.screens.module.questions.data.Question

class QuestionsConverter {

    private val gson = Gson()

    @TypeConverter
    fun stringToQuestions(value: String?): ArrayList<Question> {
        val listType = object : TypeToken<ArrayList<Question>>() {}.type
        // A null column and the text null, which questionsToString writes for a null list, both
        // read back as an empty list, so a stored null comes back empty.
        return if (value == null || value == "null")
            ArrayList()
        else
            gson.fromJson(value, listType)
    }

    @TypeConverter
    fun questionsToString(questions: ArrayList<Question>?): String {
        return gson.toJson(questions)
    }
}
