/*
 * Keeps a shared, cached list of courses. The database is the source of truth, and the server is
 * asked only to refill it. On init it observes the DAO's LiveData forever. A non-empty emission
 * replaces courseList, which getOneById reads, and is posted to models. An empty or null table
 * starts an API fetch instead. The fetched rows are inserted in the background and come back
 * through that same observer.
 */
package com.obvevik.changeapp.screens.module.course.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.doAsync

import timber.log.Timber

object CourseRepository {

    var currentCourseId: String? = null
    private val disposable = CompositeDisposable()

    internal val models = MutableLiveData<List<ContractCourse>>()
    internal val courseList = ArrayList<ContractCourse>()

    /**
     * If the database is null, dao is also null, so observeDb registers nothing and loadData
     * fetches without storing anything.
     */
    private var db: AppDatabase? = AppDatabase.getDatabase(ChApp.instance.applicationContext)
    internal var dao: CourseDao? = db?.courseDao()


    /**
     * LiveData.observeForever must run on the main thread, so this object has to be first touched
     * from there.
     */
    init {
        observeDb()
    }

    fun reload() {
        loadData()
    }

    /**
     * Reads only the in-memory copy, so it returns null before the first database emission as well
     * as when no uuid matches.
     */
    fun getOneById(uuid: String): ContractCourse? {
        return courseList.firstOrNull { it.uuid == uuid }
    }

    fun getAll(forceUpdate: Boolean = false): LiveData<List<ContractCourse>> {
        if (forceUpdate)
            loadData()
        return models
    }

    private fun observeDb() {

        dao?.getAll()?.observeForever { list ->

            if (list == null || list.isEmpty())
                // If the server also returns nothing, loadData posts an empty list and inserts no
                // rows, so this branch does not fire again.
                loadData()
            else {
                courseList.clear()
                courseList.addAll(list)
                models.postValue(list)
            }
        }
    }

    //Make an api call
    internal fun loadData() {

        // Results are inserted into the database. Subscribers see them through the observer in
        // observeDb; only an empty result, which reaches no observer, is published from here.
        disposable.add(RetroClient.getInstance().courses
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ list: List<ContractCourse>? ->
                    if (list.isNullOrEmpty()) models.postValue(listOf())
                    doAsync {
                        list?.forEach { course ->
                            dao?.insert(course)
                        }
                    }
                }, { Timber.e(it.localizedMessage) }))

    }

}
