/*
 * Room data access for the "courses" table. The queries returning LiveData re-emit whenever the
 * table changes. Inserting a course replaces any existing row with the same uuid. Rows can be
 * deleted one at a time by uuid, or all at once.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

@Dao
interface CourseDao {
/**
 * Courses are ordered by their uuid string in descending order, not by title or progress.
 */
@Query("SELECT * from courses ORDER BY uuid DESC")
    fun getAll(): LiveData<List<ContractCourse>>

    @Query("select * from courses where uuid = :uuid")
    fun getOneById(uuid: String): LiveData<ContractCourse>

    @Insert(onConflict = REPLACE)
    fun insert(course: ContractCourse)

    @Query("DELETE FROM courses")
    fun deleteAll()

    @Query("DELETE FROM courses WHERE uuid =:uuid")
    fun delete(uuid: String)
}
