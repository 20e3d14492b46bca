/*
 * Open base activity that gives every subclass a DAO for each part of the shared app database,
 * passes start, stop and new intents to the Batch push SDK, and offers logout. logout first clears
 * Batch's user identifier. On a background thread it then empties all nine DAOs, blanks the stored
 * credentials in PrefsHelper, nulls the AuthService tokens and deletes the saved profile image.
 * Finally it calls restartApp, which drops the task and opens LoginActivity. observeOnce gives
 * subclasses a LiveData observer that fires a single time.
 */
package com.obvevik.changeapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.batch.android.Batch
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.auth.UserDao
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.Achievement.data.RanksDao
import com.obvevik.changeapp.screens.contact.data.ContactDao
import com.obvevik.changeapp.screens.module.course.data.CourseDao
import com.obvevik.changeapp.screens.module.data.ModuleDao
import com.obvevik.changeapp.screens.module.lesson.data.LessonDao
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeDao
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao
import com.obvevik.changeapp.screens.news.NewsDao
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import java.io.File

open class BaseActivity : AppCompatActivity() {

    /**
     * The database is obtained during construction through ChApp.instance, so ChApp.onCreate must
     * already have run. The !! calls in init throw if getDatabase returns null.
     */
    private var db :AppDatabase? =  AppDatabase.getDatabase(ChApp.instance.applicationContext)
    lateinit var ranksDao : RanksDao
    lateinit var userDao : UserDao
    lateinit var contactDao: ContactDao
    lateinit var newsDao : NewsDao
    lateinit var moduleDao :ModuleDao
    lateinit var lessonDao : LessonDao
    lateinit var challengeDao: ChallengeDao
    lateinit var challengeProgressDao : LessonProgressDao
    lateinit var courseDao : CourseDao

    init {
        ranksDao  = db!!.ranksDao()
        userDao = db!!.userDao()
        contactDao = db!!.contactDao()
        newsDao =db!!.newsDao()
        moduleDao = db!!.moduleDao()
        lessonDao =db!!.lessonDao()
        challengeDao= db!!.challengeDao()
        challengeProgressDao= db!!.lessonProgressDao()
        courseDao = db!!.courseDao()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // PUSH forward the intent to Batch
        Batch.onNewIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()

        // PUSH register the batch token as identifier
        if (!AuthService.batchToken.value.isNullOrEmpty() && ChApp.PUSH_ENABLED) {
            Batch.User.editor()
                    .setIdentifier(AuthService.batchToken.value)
                    .save()
            Batch.onStart(this);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        Batch.onStop(this);
    }

    fun logout() {
        Batch.User.editor().setIdentifier(null).save()
        // All deletes and writes below run off the main thread, while the Batch identifier above
        // is cleared first, on the calling thread.
        doAsync {
            ranksDao.deleteAll()
            userDao.deleteAll()
            contactDao.deleteAll()
            newsDao.deleteAll()
            moduleDao.deleteAll()
            lessonDao.deleteAll()
            challengeDao.deleteAll()
            challengeProgressDao.deleteAll()
            courseDao.deleteAll()
            PrefsHelper.setBearerToken(applicationContext, "")
            PrefsHelper.setBatchToken(applicationContext, "")
            PrefsHelper.setLoginEmail(applicationContext, "")
            PrefsHelper.setLoginPass(applicationContext, "")
            // postValue is used instead of setValue because this block runs on a background
            // thread; observers receive null later, on the main thread.
            AuthService.bearerToken.postValue(null)
            AuthService.batchToken.postValue(null)
            AuthService.jwtToken.postValue(null)
            val file = File(filesDir.toString() + "/profileImage.jpg")
            // delete returns false when no image exists, and that result is ignored, so logout
            // proceeds either way.
            file.delete()
            onComplete {
                restartApp()
            }
        }
    }

    fun restartApp() {
        val myIntent = Intent(applicationContext, LoginActivity::class.java)
        // NO_HISTORY keeps LoginActivity off the back stack once the user leaves it, and
        // finishAffinity closes this task's activities before the login screen is launched.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        finishAffinity()
        startActivity(myIntent)
    }

    protected fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner,
                                              observer: Observer<T>) {
        observe(lifecycleOwner, object : Observer<T> {
            override fun onChanged(t: T) {
                observer.onChanged(t)
                // Here this is the wrapper, which is the observer that was registered; the
                // caller's observer never is. If the LiveData already holds a value, that value is
                // the single delivery.
                removeObserver(this)
            }
        })
    }
}
