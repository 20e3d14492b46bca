/*
 * Application subclass that stores itself in a static instance as it is created, so code without a
 * Context, such as BaseActivity building its database, can reach it. It then starts Firebase,
 * reads the push setting and configures the Prefs library. Its companion also keeps process-wide
 * mutable state: one nullable DataStore per content type, unread counters and a pending deep-link
 * Uri, all of which start at null, zero or false.
 */
package com.obvevik.changeapp

import android.app.Application
import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.pixplicity.easyprefs.library.Prefs
import com.obvevik.changeapp.data.v2.DataStore
import com.obvevik.changeapp.screens.contact.data.ContactResponse
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.home.data.ContractFeedItem
import com.obvevik.changeapp.screens.home.data.FeedItemResponse
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeResponse
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessing
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingCommentResponse
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingResponse
import com.obvevik.changeapp.screens.news.ContractNews
import com.obvevik.changeapp.screens.news.NewsResponse

class ChApp: Application() {
    companion object {
        lateinit var instance: ChApp
            /**
             * Only onCreate assigns it, and reading it earlier throws
             * UninitializedPropertyAccessException.
             */
            private set
        // Kotlin callers also write ChApp.getInstance(); the JVM name keeps it apart from the
        // property getter that Java callers use.
        @JvmName("instanceOf") fun getInstance() = instance

        /**
         * This class never assigns these repositories, so each read must handle null.
         */
        var feedRepository : DataStore<ArrayList<FeedItemResponse>, ArrayList<ContractFeedItem>>? = null
        var newsRepository : DataStore<ArrayList<NewsResponse>, ArrayList<ContractNews>>? = null
        var contactRepository : DataStore<ArrayList<ContactResponse>, ArrayList<ContractContact>>? = null
        var challengeRepository : DataStore<ArrayList<ChallengeResponse>, ArrayList<ContractChallenge>>? = null
        var processingRepository : DataStore<ArrayList<ProcessingResponse>, ArrayList<ContractProcessing>>? = null
        var commentRepository : DataStore<ArrayList<ProcessingCommentResponse>, ArrayList<ContractProcessingComment>>? = null

        var PUSH_ENABLED = false
        var UNREAD_COUNTER_MESSAGES = 0
        var UNREAD_COUNTER_GROUPCHAT = 0
        var UNREAD_COUNTER_NEWS = 0
        var DEEPLINKDATA: Uri? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val context: Context = this
        FirebaseApp.initializeApp(context)

        // PUSH updated depending on settingsValue
        PUSH_ENABLED = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_push_notifications", true)

        // settings Prefs
        Prefs.Builder()
                .setContext(context)
                .setMode(MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()
    }
}
