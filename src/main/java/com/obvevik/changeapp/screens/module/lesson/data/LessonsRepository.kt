/*
 * Caches lessons in a process-wide singleton, filled from the lesson DAO and from a network call
 * whose results are written back through that DAO. On first access, init posts false to
 * isInitialized, opens the database and starts observing the lesson table. Each non-empty emission
 * is converted and published through lessonsModel, while an empty one triggers getFromApi. The
 * lookup methods scan the cached list or walk ModulesRepository's current modules, so they return
 * null until data has arrived. putLessonInfo reports a finished lesson to the server and records
 * the same timestamp locally.
 */
package com.obvevik.changeapp.screens.module.lesson.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessing
import com.obvevik.changeapp.converter.ApiLessonsConverter
import com.obvevik.changeapp.converter.IModelConverter
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.module.data.ContractModule
import com.obvevik.changeapp.screens.module.data.ModulesRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingRepository

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

import java.util.Date

object LessonsRepository {

    /**
     * Starts false and becomes true after a non-empty database emission or a successful API body;
     * nothing here sets it back to false.
     */
    var isInitialized = MutableLiveData<Boolean>()
    private var db: AppDatabase? = null
    private var dao: LessonDao? = null
    private var progressDao: LessonProgressDao? = null

    /**
     * Converts both DAO rows and API items, so the DAO stores LessonResponse objects directly.
     */
    private var converter: IModelConverter<LessonResponse, ContractLesson> = ApiLessonsConverter()

    /**
     * db and both DAOs must be assigned before observeDb runs; if the database is null, dao stays
     * null, no observer is attached, and only the API fetch runs.
     */
    init {
        isInitialized.postValue(false)
        db = AppDatabase.getDatabase(ChApp.instance.applicationContext)
        dao = db?.lessonDao()
        progressDao = db?.lessonProgressDao()
        this.observeDb()
    }

    fun reload() {

        getFromApi()

    }

    /**
     * Always returns the same LiveData; forceUpdate only starts a fetch, and new items reach it
     * through the database observer.
     */
    fun getAll(forceUpdate: Boolean = false): LiveData<List<ContractLesson>> {
        if(forceUpdate) {
            reload()
        }
        return lessonsModel
    }
    /**
     * Replaced as a whole list rather than mutated; every lookup below reads it.
     */
    private var lessons = ArrayList<ContractLesson>()
    private val lessonsModel = MutableLiveData<List<ContractLesson>>()

    /**
     * The observer is never removed, which matches the object living for the whole process.
     */
    private fun observeDb() {
        dao?.getAll(

        )?.observeForever { items ->

            if (items == null || items.isEmpty()) {
                getFromApi()
            }
            else {
                val list = ArrayList<ContractLesson>()
                items.forEach {
                    list.add(converter.convert(it))
                }

                lessons = list
                lessonsModel.postValue(lessons)
                isInitialized.postValue(true)
            }

        }

        // Runs on every init whether or not the table already has rows; if the first emission is
        // empty, a second request is started as well.
        getFromApi()

    }

    /**
     * Module lesson entries are resolved through getOneById, so a lesson missing from the cache is
     * skipped. No loop exits early, so if lessons A and B both contain the challenge, B (the later
     * one) is returned.
     */
    fun getOneByChallengeId(uuid: String): InterfaceLesson? {

        var modules = ModulesRepository.getAll().value
        var lesson: InterfaceLesson? = null;

        if (modules?.isNotEmpty() ?: false) {
            modules?.forEach {

                val module = it

                val modLes = module.lessons

                modLes.forEach {
                    val modLesson = getOneById(it.uuid)
                    modLesson?.challenges?.forEach{
                        if (it.uuid == uuid) {
                            lesson = modLesson
                        }
                    }
                }

            }
        }

        return lesson

    }

    /**
     * Returns the first cached lesson whose processing uuid matches; lessons without processing
     * never match.
     */
    fun getLessonByProcessing(uuid: String): InterfaceLesson? {

        for(lesson in lessons) {
            if (lesson.processing?.uuid == uuid)
                return lesson
        }

        return null
    }

    /**
     * Calls ProcessingRepository once per lesson that has processing and returns the first lesson
     * whose processing detail lists a comment with this uuid.
     */
    fun getLessonByProcessingComment(uuid: String): InterfaceLesson? {

        for(lesson in lessons) {

            val proc: InterfaceProcessing? = lesson.processing

            if (proc != null) {

                val detail = ProcessingRepository.getProcessing(proc.uuid)

                if (detail != null) {

                    val comments = detail?.processingComments

                    if (comments != null) {
                        comments.forEach {
                            if(it.uuid == uuid)
                            {
                                return lesson
                            }
                        }
                    }

                }

            }

        }

        return null
    }

    /**
     * Unlike getLessonByProcessingComment, this reads comments through getCommentsByProcessing and
     * returns the module's own lesson entry rather than the cached lesson. The last match wins.
     */
    fun getOneByCommentId(uuid: String): InterfaceLesson? {

        var modules = ModulesRepository.getAll().value
        var lesson: InterfaceLesson? = null;

        if (modules?.isNotEmpty() ?: false) {
            modules?.forEach { module ->
                val modLes = module.lessons
                modLes.forEach { modLes ->

                    val modLesson = getOneById(modLes.uuid)

                    val proc: InterfaceProcessing? = modLesson?.processing

                    if (proc != null) {

                        val detail = ProcessingRepository.getProcessing(proc.uuid)

                        if (detail != null) {

                            val comments = ProcessingRepository.getCommentsByProcessing(detail.uuid)
                            comments.forEach {
                                if(it.uuid == uuid)
                                {
                                    lesson = modLes
                                }
                            }

                        }

                    }

                }
            }
        }

        return lesson

    }

    /**
     * Returns the last module whose lesson list contains the uuid, or null while modules are not
     * loaded.
     */
    fun getModuleByLessonId(uuid: String): ContractModule? {
        var modules = ModulesRepository.getAll().value
        var module: ContractModule? = null;
        if (modules?.isNotEmpty() ?: false) {
            modules?.forEach {
                val mo = it
                val modLes = mo.lessons
                modLes.forEach {
                    if(it.uuid == uuid)
                    {
                        module = mo
                    }
                }
            }
        }
        return module
    }

    fun getOneById(uuid: String): InterfaceLesson? {
        return lessons.firstOrNull{it.uuid == uuid}
    }

    /**
     * Same search as getOneByChallengeId but over the cached list only; the first match is
     * returned.
     */
    fun getLesson(byChallengeUuid: String): InterfaceLesson? {

        for (i in 0 until lessons.size) {
            val lesson = lessons[i]
            val challenges = lesson.challenges

            for (j in 0 until challenges.size) {
                val currentUuid = challenges[j].uuid
                if (currentUuid == byChallengeUuid) {
                    return lessons[i]
                }
            }
        }
        return null
    }

    /**
     * The request is asynchronous and returns at once. A successful response with a null body
     * changes nothing, and failures are only logged.
     */
    fun getFromApi() {
        val call = RetroClient.getInstance().lessons

        call.enqueue(object : Callback<ArrayList<LessonResponse>> {
            override fun onResponse(
                call: Call<ArrayList<LessonResponse>>,
                response: Response<ArrayList<LessonResponse>>
            ) {

                if (response.isSuccessful) {

                    val result = response.body()

                    val list = ArrayList<ContractLesson>()

                    if (result != null) {

                        result.forEach {
                            val lesson = converter.convert(it)
                            list.add(lesson)
                        }

                        // The raw responses are inserted one by one in the background, while
                        // lessons is replaced immediately. lessonsModel is not posted here.
                        doAsync {
                            result?.forEach {
                                dao?.insert(it)
                            }
                        }
                        lessons = list
                        isInitialized.postValue(true)
                        return
                    }
                } else if (response.code() == 401) {
                    Timber.e("Nicht authorisiert!")

                    return
                } else {
                    Timber.e("Irgendwas ist da kaputt!")
                    return
                }
            }

            override fun onFailure(call: Call<ArrayList<LessonResponse>>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
            }
        })
    }

    /**
     * The download starts only when the caller subscribes, and the caller chooses the schedulers.
     */
    fun getLessonZip(url: String): Observable<ResponseBody> {

        return RetroClient.getInstance().downloadFile(url)

    }

    fun putLessonInfo(uuid: String) {

        // One timestamp is used for both the server and the local update, so the two records
        // match.
        val date: String = DateConverter.toSimpleString(Date())

        // This is fire-and-forget: both handlers are empty, so errors are ignored, and the
        // disposable is not kept, so the call cannot be cancelled.
        CompositeDisposable().add(
            RetroClient.getInstance().setInputFinished(uuid, date)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({

                }, {  })
        )

        // Runs right away on the calling thread, without waiting for the server call.
        dao?.updateLessonFinished(lessonId = uuid, date = date)

        val lesson = getOneById(uuid)
        // Tracking happens only when the lesson is in the cache.
        lesson?.let {
            ChappTracker.trackInputHeard(lesson.title)
        }

    }
}
