package com.obvevik.changeapp.screens.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NewsViewModel : ViewModel() {

    private var news: MutableLiveData<List<ContractNews>> = MutableLiveData()

    fun get(forceUpdate: Boolean = false): LiveData<List<ContractNews>> {
        // Each call adds an observer that stays registered; nulls are skipped, keeping the last
        // list.
        NewsRepository.getAll(forceUpdate).observeForever {
            if (it != null) {
                news.postValue(it)
            }
        }
        return news
    }

}
