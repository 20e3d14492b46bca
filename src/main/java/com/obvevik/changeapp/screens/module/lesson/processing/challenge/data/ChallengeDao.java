/*
 * Declares the Room operations on the challenge table: replace-on-conflict inserts, deleting one
 * row by uuid or every row, setting completed to 1 for a uuid, and LiveData reads of all rows or
 * of one matched row.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChallengeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ContractChallenge challenge);

    @Query("DELETE FROM challenge")
    void deleteAll();

    @Query("DELETE FROM challenge WHERE uuid = :uuid")
    void delete(String uuid);

    @Query("UPDATE challenge SET completed = 1 WHERE uuid = :uuid")
    void updateFinished(String uuid);

    @Query("SELECT * FROM challenge")
    LiveData<List<ContractChallenge>> getAll();

    @Query("SELECT * FROM challenge WHERE uuid LIKE :uuid")
    LiveData<ContractChallenge> getOneById(String uuid);
}
