/*
 * Keeps a process-wide list of score ranks fetched from the ranks endpoint of RetroClient and
 * caches them in the Room ranks table. On first access of the object, the init block marks the
 * data as not ready and starts a fetch. A successful response fills listOfItems, replaces the
 * table rows on a background thread and posts the result and a ready flag through LiveData.
 */
package com.obvevik.changeapp.screens.Achievement.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

object ScoreRanksRepository  {
    private val db : AppDatabase? = AppDatabase.getDatabase(ChApp.getInstance().applicationContext)
    private var dao : RanksDao? =  db!!.ranksDao()
    private var call: Call<ArrayList<ScoreRankDetails>>? = null
    /**
     * Stays false until a successful HTTP response arrives; failed calls and error codes leave it
     * unchanged.
     */
    var isInitialized = MutableLiveData<Boolean>()
    private var models = MutableLiveData<List<ScoreRankDetails>>()
    /**
     * Holds ranks taken from responses; loadData appends to it rather than replacing it, so each
     * call adds its items after the earlier ones.
     */
    var listOfItems = ArrayList<ScoreRankDetails>()

    init {
        isInitialized.postValue(false)
        loadData()
    }

    private fun observeDbRanks() {
        dao!!.getAll().observeForever(object: Observer<List<ScoreRankDetails>> {
            override fun onChanged(it: List<ScoreRankDetails>?) {
                if(it != null && !it.isEmpty()) {
                    var tmp = ArrayList<ScoreRankDetails>()
                    for(rank in it) {
                        tmp.add(rank)
                    }
                    listOfItems = tmp
                    models.postValue(tmp)
                    isInitialized.postValue(true)
                } else {
                    loadData()
                }
            }
        })
    }

    internal fun loadData(){
        call = RetroClient.getInstance().ranks
        call!!.enqueue(object : Callback<ArrayList<ScoreRankDetails>> {
            override fun onResponse(call: Call<ArrayList<ScoreRankDetails>>, response: Response<ArrayList<ScoreRankDetails>>) {
                if(response.isSuccessful()) {
                    val tmp = response.body()
                    if(tmp != null) {
                        if(!tmp.isEmpty()) {
                            for(rank in tmp) {
                                listOfItems.add(rank)
                            }
                            // Replace the cached ranks in the database off the main thread
                            doAsync {
                                // Clearing first means the table ends up holding exactly the rows
                                // of this response.
                                dao!!.deleteAll()
                                for(it in tmp){
                                    dao!!.insert(it)
                                }
                            }
                        }
                    }
                    // Posted even when the body is null or empty, so observers can see the ready
                    // flag without any ranks.
                    models.postValue(tmp)
                    isInitialized.postValue(true)
                } else {
                    // Non-success codes are only logged and no LiveData is updated.
                    when(response.code()){
                        401 -> { Timber.e("Nicht authorisiert!") }
                        500 -> { Timber.e("Internal Server Error (500) beim Abruf der Kontakte") }
                        else -> { Timber.e("Fehler beim Abrufen der Kontakte!") }
                    }
                }
            }
            override fun onFailure(call: Call<ArrayList<ScoreRankDetails>>, t: Throwable) {
                Timber.e("Prüfe deine Internetverbindung")
            }
        })
    }

}
