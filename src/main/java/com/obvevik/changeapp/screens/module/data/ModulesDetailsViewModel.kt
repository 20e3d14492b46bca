/*
 * Holds one module in LiveData for a screen and turns lesson ids into lesson objects. The first
 * get call creates the LiveData and posts the module found in ModulesRepository. Later calls
 * return that same LiveData and ignore their uuid.
 */
package com.obvevik.changeapp.screens.module.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.Models.SharedModels.InterfaceModule
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository

class ModulesDetailsViewModel : ViewModel() {
    private var model: MutableLiveData<InterfaceModule>? = null

    fun get(uuid: String): LiveData<InterfaceModule> {
        if (model == null) {
            model  = MutableLiveData<InterfaceModule>()
            getModuleData(uuid)
        }

        return model as MutableLiveData<InterfaceModule>
    }

    fun getLessons(uuids: List<String>): List<InterfaceLesson> {
        val lessons = mutableListOf<InterfaceLesson>()
        for (uuid in  uuids) {
            // Ids the repository cannot resolve are skipped, so the result keeps the input order
            // but can be shorter; for example [a, missing, b] gives [A, B].
            val l = LessonsRepository.getOneById(uuid)
            if (l != null) {
                lessons.add(l)
            }
        }

        return lessons
    }

    private fun getModuleData(uuid: String) {
        val m = ModulesRepository.getOneById(uuid)
        if (m != null) {
            // postValue sets the value later on the main thread, so get returns before the module
            // arrives. If no module is found, observers never receive a value.
            model?.postValue(m)
        }
    }
}
