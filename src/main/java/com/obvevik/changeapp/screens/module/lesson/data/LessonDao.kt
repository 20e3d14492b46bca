/*
 * Declares the lesson table's queries for Room: a LiveData of all rows, a replacing insert,
 * marking one lesson finished with a date, and clearing the table.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LessonDao {
    @Query("SELECT * FROM lesson")
    fun getAll(): LiveData<List<LessonResponse>>

    /**
     * A new row whose key conflicts with a stored row replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(lesson: LessonResponse)

    @Query("UPDATE lesson SET finishedInput = 1, finishedInputAt = :date WHERE uuid = :lessonId")
    fun updateLessonFinished(lessonId: String, date: String)

    @Query("DELETE FROM lesson")
    fun deleteAll()
}
