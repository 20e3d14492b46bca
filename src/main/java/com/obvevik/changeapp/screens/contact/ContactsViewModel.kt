package com.obvevik.changeapp.screens.contact

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact

class ContactsViewModel : ViewModel() {

    private var model: MutableLiveData<List<ContractContact>> = MutableLiveData()
    private var contactsList = arrayListOf<ContractContact>()
    // The one observer of the repository data: each get registers it anew, so it gets the current
    // list at once, and onCleared removes it.
    private val observer = Observer<List<ContractContact>> {
        it?.forEach { contact ->
            contactsList.add(contact)
        }
        // postValue allows delivery from a background thread; both overloads feed the same
        // model.
        model.postValue(it)
    }

    fun get(): LiveData<List<ContractContact>> {
        ContactsRepository.getAll().apply { removeObserver(observer) }.observeForever(observer)
        return model
    }

    fun get(forceReload: Boolean): LiveData<List<ContractContact>> {
        ContactsRepository.getAll(forceReload).apply { removeObserver(observer) }.observeForever(observer)
        return model
    }

    override fun onCleared() = ContactsRepository.getAll().removeObserver(observer)
}
