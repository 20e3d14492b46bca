/*
 * Supplies course and lesson LiveData to the course detail screen. Each lessons emission from the
 * repository is narrowed to the requested uuids and reordered to match them, then published
 * through the shared lessonsModel.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.screens.module.lesson.data.ContractLesson
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository

class CourseDetailViewModel : ViewModel() {

    val lessonsModel = MutableLiveData<List<ContractLesson>>()

    fun getCourses(): LiveData<List<ContractCourse>> {
        return CourseRepository.getAll(true)
    }

    fun getLessons(uuids: List<String>): LiveData<List<ContractLesson>> {
        // Maps each uuid to its position, for example [b, a] gives b→0 and a→1, so the filtered
        // lessons sort in the caller's order.
        val order = uuids.withIndex().associate { it.value to it.index }
        return Transformations.switchMap(LessonsRepository.getAll(true)) { lessons ->
            lessonsModel.value = lessons
                .filter { uuids.contains(it.uuid) }
                .sortedBy { order[it.uuid] }
            lessonsModel
        }
    }
}
