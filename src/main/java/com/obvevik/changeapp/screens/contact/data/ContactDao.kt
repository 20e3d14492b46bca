/*
 * Room access to the contact table, with one operation that deletes every row.
 */
package com.obvevik.changeapp.screens.contact.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface ContactDao {
    @Query("DELETE FROM contact")
    fun deleteAll()
}
