package com.obvevik.changeapp.screens.contact

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact

class ContactsViewModel : ViewModel() {

    private var model: MutableLiveData<List<ContractContact>> = MutableLiveData()
    private var contactsList = arrayListOf<ContractContact>()

    fun get(): LiveData<List<ContractContact>> {
        // Each call adds another permanent observer to the repository data.
        ContactsRepository.getAll().observeForever {
            it?.forEach { contact ->
                contactsList.add(contact)
            }
            // postValue allows delivery from a background thread; both overloads feed the same
            // model.
            model.postValue(it)
        }
        return model
    }

    fun get(forceReload: Boolean): LiveData<List<ContractContact>> {
        ContactsRepository.getAll(forceReload).observeForever {
            it?.forEach { contact ->
                contactsList.add(contact)
            }
            model.postValue(it)
        }
        return model
    }
}
