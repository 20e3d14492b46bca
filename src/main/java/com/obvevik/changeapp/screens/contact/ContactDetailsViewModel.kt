/*
 * Looks up one contact synchronously in ContactsRepository and copies its fields into public
 * properties that the activity reads. getById returns a new MutableLiveData, which receives true
 * once every field and rankResult are set, or false when the lookup yields null. postValue
 * delivers the value later on the main thread, so the properties are already filled when observers
 * run.
 */
package com.obvevik.changeapp.screens.contact

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.Achievement.data.RankResult
import com.obvevik.changeapp.screens.contact.data.ContactsRepository

class ContactDetailsViewModel : ViewModel()
{
  /**
   * These defaults (-1 and empty strings) remain whenever no contact is found.
   */
  var uuid : Int = -1
  var lastName = ""
  var firstName  = ""
  var emailAddress  = ""
  var pseudonym = ""
  var anonymous = false
  var currentModuleTitle = ""
  var achievementPoints = -1
  var image  = ""
  lateinit var rankResult: RankResult

  /**
   * Each call creates a new LiveData, so a caller must observe the instance it gets back.
   */
  fun getById(uuid : Int): MutableLiveData<Boolean> {
    val liveData = MutableLiveData<Boolean>()
    val contact = ContactsRepository.getOneById(uuid)

    if (contact != null) {
      this.uuid = contact.uuid
      this.lastName = contact.lastName
      this.firstName = contact.firstName
      this.emailAddress = contact.emailAddress
      this.pseudonym = contact.pseudonym
      this.anonymous = contact.anonymous
      this.currentModuleTitle = contact.currentModuleTitle
      // rankResult is lateinit and set only here, so reading it after a false result throws.
      this.rankResult = AchievementPointsCalculator.convert(contact.achievementPoints)
      this.achievementPoints = contact.achievementPoints
      this.image = contact.image

      liveData.postValue(true)
    } else {
      // contact not found
      liveData.postValue(false)
    }

    return liveData
  }
}
