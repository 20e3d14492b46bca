/*
 * Exercises the app's auth, REST and storage classes together against the replacement server,
 * without any screen. Before each test the server is started, leftover observers of the bearer
 * token are removed, the organisation id is stored, and the token and error are cleared, so every
 * test begins signed out. logIn follows LoginActivity's sequence: clear the stored user, request a
 * token, wait for it, then load the user into ChAppManager.currentUser. Later tests build
 * DataCompositionRoot to fill the stores held in ChApp, wait for each store's data, and then check
 * that the repository objects return matching data.
 */
package com.obvevik.changeapp

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.obvevik.changeapp.TestSupport.offMain
import com.obvevik.changeapp.TestSupport.valueOf
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.data.v2.DataCompositionRoot
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.data.ContractUser
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingViewModel
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.NotesViewModel
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingRepository
import com.obvevik.changeapp.screens.news.NewsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's data classes as it joins them, against the replacement server on loopback. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun organisationStoredAndNobodySignedIn() {
        TestSupport.startServer()
        // Robolectric never destroys what earlier tests started: a MainActivity left observing the token would log
        // out on each null, which posts null again, and a LoginActivity would act on each token.
        @Suppress("UNCHECKED_CAST")
        (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(AuthService.bearerToken)
                as Iterable<Map.Entry<Observer<in String?>, *>>).map { it.key }.forEach(AuthService.bearerToken::removeObserver)
        PrefsHelper.setCustomerId(app, TestSupport.ORG)
        // Clearing the token matters for logIn: valueOf waits for a non-empty token, and a value
        // left from an earlier test would satisfy that wait at once.
        AuthService.bearerToken.value = null
        AuthService.isError.value = null
    }

    /** As LoginActivity runs it after a logout emptied the user table. */
    private fun logIn(email: String, password: String): ContractUser {
        // Emptying the user table and the in-memory user ensures the currentUser awaited below can
        // only be the one loaded for this login.
        offMain { AppDatabase.getDatabase(app).userDao().deleteAll() }
        ChAppManager.currentUser = null
        ChAppManager.getLoginToken(email, password)
        // The login posts its token to AuthService.bearerToken, and a non-empty value there is
        // what shows the request has finished.
        valueOf(AuthService.bearerToken, "token of $email") { !it.isNullOrEmpty() }
        ChAppManager.getOneById(true)
        TestSupport.waitFor("user $email loaded") { ChAppManager.currentUser != null }
        return ChAppManager.currentUser!!
    }

    @Test fun logInLoadsAndStoresTheUserWhoseLicenceStaysRefused() {
        val user = logIn(TestSupport.EMAIL, TestSupport.PASSWORD)
        // The user comes back with id 1 as sent, with enabled false, and the same user is stored
        // in the database under id 1.
        assertEquals(listOf(1, "Lea", "Test", TestSupport.EMAIL, false), listOf(user.id, user.firstName, user.lastName, user.emailAddress, user.enabled))
        assertEquals(user, valueOf(AppDatabase.getDatabase(app).userDao().getOneById(1), "stored user"))

        // A stale token is set first to show that a refused login clears it. The error is posted
        // as the HTTP status code in string form.
        AuthService.bearerToken.value = "stale"
        ChAppManager.getLoginToken(TestSupport.EMAIL, "falsch")
        assertEquals("401", valueOf(AuthService.isError, "login error") { it != null })
        assertNull(AuthService.bearerToken.value)
    }

    @Test fun registrationSignsInTheNewAccountAndRefusesATakenAddress() {
        // nanoTime makes the address unique, so repeated runs against the same server never hit
        // the taken-address case.
        val email = "neu.${System.nanoTime()}@example.org"
        assertEquals(200, valueOf(ChAppManager.registerUser(email, "Nina", "Neu", "Geheim-2024!", null), "registration").code)
        assertEquals(listOf("Nina", "Neu", email), logIn(email, "Geheim-2024!").run { listOf(firstName, lastName, emailAddress) })

        // Registering TestSupport.EMAIL again is answered with 409 and the server's message.
        val taken = valueOf(ChAppManager.registerUser(TestSupport.EMAIL, "Lea", "Test", "Geheim-2024!", null), "second registration")
        assertEquals(listOf(409, "Diese Email Adresse wird bereits verwendet"), listOf(taken.code, taken.msg))
    }

    @Test fun aCourseIsFetchedByItsIdAndAFailedRequestEndsLoading() {
        TestSupport.signIn()
        // Runs off the main thread, because blockingFirst waits for the network answer.
        assertEquals("Grundkurs Kommunikation", offMain { RetroClient.getInstance().getCourseById("course-1").blockingFirst() }.title)
        // runCatching swallows the connection failure; only its effect on isLoading is checked
        // afterwards.
        offMain { runCatching { RetroClient.getInstance().getQuizData("http://127.0.0.1:9/quiz").blockingFirst() } }   // nothing listens there
        // The condition holds at once, so this wait serves only to deliver the values the failed
        // request posted before isLoading is read.
        TestSupport.waitFor("posted values") { true }
        assertEquals(false, AuthService.isLoading.value)
    }

    @Test fun storesFillFromTheServerAndReachTheRepositories() {
        TestSupport.signIn()
        // Building the composition root creates the stores in ChApp. Each check below uses valueOf
        // to wait until a store holds the expected data.
        DataCompositionRoot().build()
        // The feed is compared with what the server sends at this moment, by uuid and type, rather
        // than with fixed values.
        val sent = offMain { RetroClient.getInstance().feed().execute().body()!! }.map { it.uuid to it.type }
        valueOf(ChApp.feedRepository!!.get(), "the feed as sent") { l -> l.map { it.uuid to it.type } == sent }
        // The contact store is checked by its first three uuids, while ContactsRepository.getAll
        // below is checked by last name.
        assertEquals(listOf(2, 3, 4), valueOf(ChApp.contactRepository!!.get(), "contacts").map { it.uuid }.take(3))
        assertEquals(listOf("news-1", "news-2", "news-3"), valueOf(ChApp.newsRepository!!.get(), "news").map { it.uuid })
        val challenges = valueOf(ChApp.challengeRepository!!.get(), "challenges")
        assertEquals(listOf("cha-1", "cha-2", "cha-3", "cha-4"), challenges.map { it.uuid })
        assertTrue(challenges[0].completed)
        val processing = valueOf(ChApp.processingRepository!!.get(), "processings").first { it.uuid == "pro-1" }
        assertTrue(processing.processingComments.map { it.uuid }.containsAll(listOf("com-1", "com-2", "com-3")))
        assertEquals("com-1", valueOf(ChApp.commentRepository!!.get(), "comments").first { it.uuid == "com-2" }.parent)

        assertEquals(listOf("Berger", "Kaya", "Weiss"), valueOf(ContactsRepository.getAll(), "contacts of the repository").map { it.lastName }.take(3))
        // Of the three stored news items, NewsRepository.getAll yields only news-1 and news-2.
        assertEquals(listOf("news-1", "news-2"), valueOf(NewsRepository.getAll(), "valid news").map { it.uuid })
        assertEquals(4, valueOf(ChallengeRepository.getAll(), "challenges of the repository").size)
        // getProcessing returns a plain value rather than LiveData, so it is polled until the
        // title arrives.
        TestSupport.waitFor("processings of the repository") { ProcessingRepository.getProcessing("pro-1")?.title == "Zuhören im Alltag" }
    }

    @Test fun aPostedCommentAndAnAddedNoteComeBackInTheNextFetch() {
        TestSupport.signIn()
        DataCompositionRoot().build()
        // Waits until the first build has loaded the processings and lessons, then builds again as
        // a recreated MainActivity would.
        TestSupport.waitFor("lessons") { ProcessingRepository.getProcessing("pro-3") != null && LessonsRepository.getOneById("les-3") != null }
        DataCompositionRoot().build()   // MainActivity created again

        val text = "Beobachtung, Wirkung, Wunsch ${System.nanoTime()}"
        // The processing of les-3 is loaded through the view model first, and the comment is then
        // posted through that same view model.
        val processing = ProcessingViewModel()
        valueOf(processing.getProcessing("les-3"), "processing of lesson 3")
        processing.postComment(text)
        // The new comment is found by its unique text, because its uuid is known only from the
        // server's answer.
        val posted = valueOf(processing.getComments(), "posted comment") { l -> l.any { it.comment == text } }.first { it.comment == text }
        // The store is reloaded, and the wait then shows the new comment has reached
        // ProcessingRepository.
        ChApp.commentRepository!!.reload()
        TestSupport.waitFor("posted comment in the repository") { ProcessingRepository.getComment(posted.uuid)?.comment == text }

        val note = "Heute Anna gelobt ${System.nanoTime()}"
        val notes = NotesViewModel()
        // Notes are loaded for cha-4 before one is added. The list is then awaited until it
        // contains the new note tied to cha-4.
        notes.setChallenge("cha-4")
        valueOf(notes.notes, "notes of challenge 4")
        notes.addNote(note, "Ein Lob aussprechen")
        valueOf(notes.notes, "added note") { l -> l.any { it.note == note && it.challenge == "cha-4" } }
    }
}
