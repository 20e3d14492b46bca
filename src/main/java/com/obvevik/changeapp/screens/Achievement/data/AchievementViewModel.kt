/*
 * Finds the lesson that contains a challenge with the given uuid by watching all lessons from
 * LessonsRepository and posting the match into lessonsModel.
 */
package com.obvevik.changeapp.screens.Achievement.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository

class AchievementViewModel : ViewModel() {
    private val lessonsModel : MutableLiveData<ContractLesson> = MutableLiveData()

    fun getLesson(uuid: String): LiveData<ContractLesson> {
        val all = LessonsRepository.getAll(true)
        // Each new lesson list is searched, and the same lessonsModel is returned each time; with
        // no match nothing is posted, so it keeps its earlier value.
        return Transformations.switchMap(all) { lessons ->
            for (l in lessons) {
                for (cl in l.challenges) {
                    if (cl.uuid == uuid) {
                        lessonsModel.postValue(l)
                        break
                    }
                }
            }
            lessonsModel
        }
    }
}
