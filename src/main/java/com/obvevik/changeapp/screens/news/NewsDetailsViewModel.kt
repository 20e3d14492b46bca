/*
 * Passes a news id string straight to NewsRepository and returns that item or null.
 */
package com.obvevik.changeapp.screens.news

import androidx.lifecycle.ViewModel

class NewsDetailsViewModel : ViewModel() {
    fun getOneById(uuid: String): ContractNews? {
        return NewsRepository.getOneById(uuid)
    }
}
