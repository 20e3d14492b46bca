/*
 * Holds the module list as a process-wide singleton, fed from the local database and from the
 * network. On creation it observes the database's module list forever: a non-empty list is
 * converted and published to both models and listOfModules, while an empty one triggers loadData.
 * loadData enqueues a Retrofit call, then converts and publishes the body and inserts each raw
 * response into the database on a background thread. isInitialized turns true once either path has
 * published a list.
 */
package com.obvevik.changeapp.screens.module.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.Models.SharedModels.InterfaceModule
import com.obvevik.changeapp.converter.ApiModulesConverter
import com.obvevik.changeapp.converter.IModelConverter
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

object ModulesRepository {

    private var converter: IModelConverter<ModuleResponse, ContractModule> = ApiModulesConverter()
    /**
     * models is the LiveData every caller of getAll receives; listOfModules holds the same latest
     * list for synchronous lookups in getOneById.
     */
    private var models = MutableLiveData<List<ContractModule>>()
    private var listOfModules = ArrayList<ContractModule>()
    private var db = AppDatabase.getDatabase(ChApp.instance.applicationContext)
    private var dao = db!!.moduleDao()
    private var call: Call<ArrayList<ModuleResponse>>? = null
    var currentModuleId : String? = null
    private val isInitialized = MutableLiveData<Boolean>()
    init {
        // Starts false so observers see an uninitialized state until one of the loading paths
        // posts true.
        isInitialized.postValue(false)
        observeDb()
    }

    fun isInitialized() : MutableLiveData<Boolean>{
        return isInitialized
    }

    fun reload(){
        loadData()
    }

    // Mirrors the cached modules; an empty cache triggers a fresh download.
    private fun observeDb() {

        // observeForever has no lifecycle owner, so this observer stays registered for as long as
        // the singleton lives.
        dao!!.getAll().observeForever() { list ->

            if (list == null || list.isEmpty()) {
                loadData()
            } else {
                var result = ArrayList<ContractModule>()
                list.forEach {
                    result.add(converter.convert(it))
                }
                listOfModules = result
                models.postValue(result)
                isInitialized().postValue(true)
            }
        }
    }

    // If several modules contain the lesson, the last one wins.
    fun getOneByLessonId(uuid: String): InterfaceModule?{

        // Reads whatever value models currently holds, so it returns null before any list has been
        // published.
        return getAll().value?.lastOrNull{ f -> f.lessons.any{l -> l.uuid == uuid}}
    }

    fun getOneById(uuid: String): ContractModule?{

        // Searches the snapshot list rather than the LiveData; null when no module has that uuid
        // or nothing has loaded yet.
        return  listOfModules.firstOrNull{f -> f.uuid == uuid}
    }

    fun getAll(forceUpdate: Boolean = false): LiveData<List<ContractModule>> {

        // The returned LiveData is the same object either way; a forced download changes its value
        // only when the response arrives.
        if(forceUpdate)
            loadData()

        return models
    }

    fun loadData() {

        val modules = RetroClient.getInstance().modules;
        call = modules
        modules.enqueue(object : Callback<ArrayList<ModuleResponse>> {

            override fun onResponse(call: Call<ArrayList<ModuleResponse>>, response: Response<ArrayList<ModuleResponse>>) {
                if (response.isSuccessful) {
                    val data = response.body()
                    var result = ArrayList<ContractModule>()
                    val converter = ApiModulesConverter();

                    // A null or empty body is not stored, but the empty result is still posted and
                    // still marks the repository initialized.
                    if (data != null && !data.isEmpty()) {
                        data.forEach {
                            result.add(converter.convert(it))
                        }

                        // Persist the downloaded modules off the main thread.
                        doAsync {
                            data.forEach()
                            {
                                dao!!.insert(it)
                            }
                        }
                    }
                    isInitialized().postValue(true)
                    models.postValue(result)
                    listOfModules = result
                } else if (response.code() == 401) {
                    Timber.e("Nicht authorisiert!")
                } else {
                    Timber.e("Irgendwas ist da kaputt!")
                }
            }
            override fun onFailure(call: Call<ArrayList<ModuleResponse>>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
            }
        })
    }
}
