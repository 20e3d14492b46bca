/*
 * Declares the Room operations on the user table: insert that replaces on conflict, deletion of
 * one or all rows, and LiveData reads of every user or one by id.
 */
package com.obvevik.changeapp.auth;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obvevik.changeapp.screens.aboutme.data.ContractUser;

import java.util.List;

@Dao
public interface UserDao {

    /**
     * On a constraint conflict the existing row is replaced, not rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ContractUser user);

    @Query("DELETE FROM user")
    public void deleteAll();

    @Query("DELETE FROM user WHERE id = :userUuid")
    public void delete(int userUuid);

    @Query("SELECT * FROM user")
    LiveData<List<ContractUser>> getAll();

    @Query("SELECT * FROM user WHERE id LIKE :id")
    LiveData<ContractUser> getOneById(int id);
}
