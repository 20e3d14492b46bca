/*
 * Sends named analytics events and user properties to Firebase Analytics through a single tracker
 * held by this singleton. Each public track method builds a Bundle with one "name" string holding
 * the given title, writes a debug log line, and hands its FBEvent to logEvent, which sends the
 * enum's raw string as the event name. setUserProperty sends a UserProp's raw string as the
 * property key. The tracker is created when the object is first accessed, so the application
 * instance must exist before any tracking call.
 */
package com.obvevik.changeapp.helper.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.obvevik.changeapp.ChApp
import timber.log.Timber

object ChappTracker {
    /**
     * Fetched once, on first access of ChappTracker, from ChApp's application context; every later
     * call reuses this same tracker.
     */
    private var mTracker = FirebaseAnalytics.getInstance(ChApp.getInstance().applicationContext)

    /**
     * Each constant's raw string is the event name actually sent, so changing one sends later
     * events under a different name.
     */
    private enum class FBEvent (val raw: String) {
        scrollLessonText("scroll_lesson_text"),
        startInputAudio("start_input_audio"),
        startInputSlides("start_input_slides"),
        inputHeard("input_heard"),
        followQuestionBell("follow_question_bell"),
        newCommentExchangeQuestion("new_comment_exchange_question"),
        newAnswerExchangeQuestion("new_answer_exchange_question"),
        startChallenge("start_challenge"),
        finishChallenge("finish_challenge"),
        newChallengeNote("new_challenge_note") 
    }

    /**
     * The raw string, not the constant's name, is the key sent to Firebase.
     */
    enum class UserProp(val raw: String) {
        Client("Klient")
    }

    /**
     * The only place where an FBEvent is turned into its string before sending.
     */
    private fun logEvent(event: FBEvent, params: Bundle) {
        mTracker.logEvent(event.raw, params)
    }

    fun setUserProperty(
        userProperty: UserProp,
        value: String
    ) {
        mTracker.setUserProperty(userProperty.raw, value)
    }

    fun trackScrollLessonText(title: String) {
        val name = FBEvent.scrollLessonText
        val params = Bundle()
        // Every track method uses this same "name" key for its title, so only the event name tells
        // the events apart.
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackScrollLessonText")
        logEvent (name, params)
    }

    fun trackStartInputAudio(title: String) {
        val name = FBEvent.startInputAudio
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackStartInputAudio")
        logEvent (name, params)
    }

    fun trackStartInputSlides(title: String) {
        val name = FBEvent.startInputSlides
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackStartInputSlides")
        logEvent (name, params)
    }

    fun trackInputHeard(title: String) {
        val name = FBEvent.inputHeard
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackInputHeard")
        logEvent (name, params)
    }

    fun trackFollowQuestionBell(title: String) {
        val name = FBEvent.followQuestionBell
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackFollowQuestionBell")
        logEvent (name, params)
    }

    fun trackNewCommentExchangeQuestion(title: String) {
        val name = FBEvent.newCommentExchangeQuestion
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackNewCommentExchangeQuestion")
        logEvent (name, params)
    }

    fun trackNewAnswerExchangeQuestion(title: String) {
        val name = FBEvent.newAnswerExchangeQuestion
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackNewAnswerExchangeQuestion")
        logEvent (name, params)
    }

    fun trackStartChallenge(title: String) {
        val name = FBEvent.startChallenge
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackStartChallenge")
        logEvent (name, params)
    }

    fun trackFinishChallenge(title: String) {
        val name = FBEvent.finishChallenge
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackFinishChallenge")
        logEvent (name, params)
    }

    fun trackNewChallengeNote(title: String) {
        val name = FBEvent.newChallengeNote
        val params = Bundle()
        params.putString("name", title)
        Timber.d("CHAPPTRACK: trackNewChallengeNote")
        logEvent (name, params)
    }
}
