/*
 * Caches contacts from ChApp.contactRepository. On first use it observes that store's LiveData
 * forever, keeping each non-empty list locally and posting it to models. getAll returns models
 * and, when forced, reloads the store and observes it again. getOneById searches the local list,
 * so it returns null until a list has arrived.
 */
package com.obvevik.changeapp.screens.contact.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.obvevik.changeapp.ChApp

object ContactsRepository {
    private var models: MutableLiveData<List<ContractContact>> = MutableLiveData()
    private var contacts: MutableList<ContractContact> = mutableListOf()
    // The one observer of the store: a forced reload registers it again, which adds no other.
    private val observer = Observer<ArrayList<ContractContact>> {
        // Null or empty lists are skipped, so the last non-empty list stays both shown and
        // searchable.
        if (it != null && it.isNotEmpty()) {
            contacts = it
            models.postValue(it)
        }
    }

    init {
        loadData()
    }

    fun getAll(forceUpdate: Boolean = false): LiveData<List<ContractContact>> {
        if (forceUpdate) {
            ChApp.contactRepository!!.reload()
            loadData()
        }
        return models
    }

    fun getOneById(uuid: Int): ContractContact? {
        return contacts.firstOrNull { it.uuid == uuid }
    }

    private fun loadData() {
        val data = ChApp.contactRepository!!.get()
        data.observeForever(observer)
    }
}
