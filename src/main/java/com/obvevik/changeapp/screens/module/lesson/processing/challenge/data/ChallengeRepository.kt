/*
 * Holds the challenge list in memory and publishes it as LiveData, filled from the Room table and
 * from ChApp.challengeRepository; fetched lists are posted, then inserted into the table, whose
 * observer posts them again.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.data.AppDatabase
import org.jetbrains.anko.doAsync
import java.util.concurrent.Future

object ChallengeRepository {
  private var modelList: ArrayList<ContractChallenge> = arrayListOf()
  private var model: MutableLiveData<ArrayList<ContractChallenge>> = MutableLiveData()

  /**
   * Initializers run before init, so the first access opens the database and then starts
   * observing.
   */
  private val db = AppDatabase.getDatabase(ChApp.instance.applicationContext)
  private val dao = db.challengeDao()
  private val progressDao = db.lessonProgressDao()

  init {
    observeDb()
  }

  /**
   * Non-empty database rows replace the lookup list and are posted to the getAll stream, so stored
   * challenges reach it when the API fails. An empty table triggers an API fetch.
   */
  private fun observeDb() {
    dao.getAll().observeForever {
      if (it != null && it.isNotEmpty()) {
        // All db challenges are here now.
        modelList = ArrayList(it)
        model.postValue(modelList)
      } else {
        getFromApi()
      }
    }
    // Fetches once at startup whatever the table holds.
    getFromApi()
  }

  fun getAll(): LiveData<ArrayList<ContractChallenge>> {
    return model
  }

  /**
   * Scans the last loaded list; null until a non-empty load arrives or when no uuid matches.
   */
  fun getOneById(uuid: String): ContractChallenge? {
    modelList.forEach { challenge ->
      if (challenge.uuid == uuid) {
        return challenge
      }
    }
    return null
  }

  /**
   * Marks one challenge done in the lesson's stored progress and rewrites the row; a missing
   * lesson row or an unknown challengeId changes nothing.
   */
  fun updateProgress(lessonId: String, challengeId: String): Future<Unit> = doAsync {
    val foundProg = progressDao.getOneById(lessonId)
    if (foundProg != null) {
      val foundChall = foundProg.challState.find { it.uuid == challengeId }
      foundChall?.done = true
      progressDao.insert(foundProg)
    }
  }

  internal fun getFromApi() {
    ChApp.challengeRepository!!.get().observeForever { list ->
      if (list != null && list.isNotEmpty()) {
        modelList = list

        model.postValue(list)

        doAsync {
          list.forEach { challenge ->
            dao.insert(challenge)
          }
        }
      }
    }
  }
}
