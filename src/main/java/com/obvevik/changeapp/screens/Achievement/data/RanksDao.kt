/*
 * Room access to the ranks table: a live list of all rows, an insert that replaces a conflicting
 * row, and a delete of every row.
 */
package com.obvevik.changeapp.screens.Achievement.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RanksDao {
    @Query("SELECT * FROM ranks")
    fun getAll(): LiveData<List<ScoreRankDetails>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(rank: ScoreRankDetails)

    @Query("DELETE FROM ranks")
    fun deleteAll()
}
