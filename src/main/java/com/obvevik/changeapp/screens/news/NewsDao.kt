/*
 * Declares operations to look up, list, insert and delete NewsResponse items by Int id, with reads
 * returned as LiveData.
 */
package com.obvevik.changeapp.screens.news

import androidx.lifecycle.LiveData

interface NewsDao {

    fun getOneById(uuid: Int): LiveData<NewsResponse>

    fun getAll(): LiveData<List<NewsResponse>>

    fun insert(news: NewsResponse)

    fun deleteAll()

    fun delete(uuid: Int)
}
