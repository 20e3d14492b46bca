/*
 * Copies the repository's module list into a LiveData owned by this ViewModel and drops null
 * lists; the forever observer added in init is removed in onCleared, so the repository does not
 * keep a cleared ViewModel reachable.
 */
package com.obvevik.changeapp.screens.module.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

class ModulesViewModel : ViewModel() {

    private var model = MutableLiveData<List<ContractModule>>()

    private val relay = Observer<List<ContractModule>> {it ->

        if (it != null) {
            model.postValue(it)
        }
    }

    init {
        ModulesRepository.getAll().observeForever(relay)
    }

    override fun onCleared() {
        ModulesRepository.getAll().removeObserver(relay)
    }

    fun get(forceRefresh : Boolean = false): LiveData<List<ContractModule>> {

        if(forceRefresh)
            ModulesRepository.getAll(true)

        return model
    }
}
