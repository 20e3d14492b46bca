package com.obvevik.changeapp.screens.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

class NewsViewModel : ViewModel() {

    private var news: MutableLiveData<List<ContractNews>> = MutableLiveData()
    // Nulls are skipped, keeping the last list.
    private val observer = Observer<List<ContractNews>> {
        if (it != null) {
            news.postValue(it)
        }
    }

    fun get(forceUpdate: Boolean = false): LiveData<List<ContractNews>> {
        // Each call registers the one observer anew; onCleared removes it.
        NewsRepository.getAll(forceUpdate).apply { removeObserver(observer) }.observeForever(observer)
        return news
    }

    override fun onCleared() = NewsRepository.getAll().removeObserver(observer)

}
