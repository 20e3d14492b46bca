/*
 * Keeps the currently valid news as LiveData, fed by the app-wide news source. Loads run on first
 * use and on each forced getAll; each emission is filtered by its validity window before it
 * replaces both the posted list and the searchable list.
 */
package com.obvevik.changeapp.screens.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvevik.changeapp.ChApp
import java.util.Date

object NewsRepository {
    private var models = MutableLiveData<List<ContractNews>>()
    /**
     * Last posted list, searched synchronously by getOneById; empty until a load keeps some news.
     */
    private var modelList = mutableListOf<ContractNews>()

    init {
        loadData()
    }

    fun getAll(forceUpdate: Boolean = false): LiveData<List<ContractNews>> {
        if (forceUpdate) {
            loadData()
        }

        return models
    }

    fun getOneById(uuid: String): ContractNews? {
        for(new in modelList) {
            if (new.uuid == uuid) {
                return new
            }
        }
        return null
    }

    private fun loadData() {
        ChApp.newsRepository!!.get().observeForever {
            if (!it.isNullOrEmpty()) {
                val newModels = mutableListOf<ContractNews>()

                // Keep only news whose validity window contains the current time
                it.iterator().forEach { news ->
                    if (news?.validFrom != null && news.validTo != null && news.eventDate != null) {
                        val timeStampNow = Date()
                        // Both bounds are inclusive: an item valid from 9:00 to 17:00 is still
                        // kept at exactly 17:00.
                        if (timeStampNow >= news.validFrom!! && timeStampNow <= news.validTo!!) {
                            newModels.add(news)
                        }
                    }
                }
                // A batch that is empty or fully expired leaves the previous list in place.
                if (newModels.isNotEmpty()) {
                    modelList = newModels
                    models.postValue(newModels)
                }
            }
        }
    }

}
