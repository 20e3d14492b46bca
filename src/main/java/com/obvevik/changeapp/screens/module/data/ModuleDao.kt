package com.obvevik.changeapp.screens.module.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ModuleDao {
    @Query("SELECT * FROM module")
    fun getAll(): LiveData<List<ModuleResponse>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(module: ModuleResponse)

    @Query("DELETE FROM module")
    fun deleteAll()
}
