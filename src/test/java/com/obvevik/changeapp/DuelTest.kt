/*
 * Plays the quiz duel through the UI against the FirebaseFirestore instance and the test server.
 * seed writes games and rounds directly into the Firestore collections, and be signs in as one
 * member with the push keys set. The tests then reach the duel tab with duelTab and match rows by
 * their text through texts. stored and roundsOf read back what the screens wrote, through a
 * snapshot listener that is removed right away. Before each test the store's collections and
 * listeners and the server outbox are emptied, so no game or push from one test shows up in the
 * next.
 */
package com.obvevik.changeapp

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.duel.DuelMainFragment
import com.obvevik.changeapp.screens.module.duel.OpponentFragment
import com.obvevik.changeapp.screens.module.duel.OverviewFragment
import com.obvevik.changeapp.screens.module.duel.QuizFragment
import com.obvevik.changeapp.screens.module.duel.TopicFragment
import com.obvevik.changeapp.screens.module.duel.data.DuelQuestion
import com.obvevik.changeapp.screens.module.duel.data.DuelUserAnswer
import com.obvevik.changeapp.screens.module.duel.data.QuizGame
import com.obvevik.changeapp.screens.module.duel.data.QuizRound
import com.obvevik.changeapp.screens.module.duel.data.Topic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The quiz duel, played over the Firestore stand-in by two members: Lea (id 1) and Anna (id 2). */
@RunWith(RobolectricTestRunner::class)
class DuelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val leaC = ContractContact(1, "Test", "Lea", TestSupport.EMAIL)
    private val annaC = ContractContact(2, "Berger", "Anna", "anna.berger@example.org")
    /**
     * Contact 3 carries a pseudonym and a flag; rows show it under the pseudonym.
     */
    private val benC = ContractContact(3, "Kaya", "Ben", "ben.kaya@example.org", "Kaffeefan", true)
    private val claraC = ContractContact(4, "Weiss", "Clara", "clara.weiss@example.org")
    /**
     * One day in milliseconds; games 8 days old fall outside the one-week block on a repeat
     * opponent.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Numbers every seeded document, rounds and games alike, so ids are distinct within a test.
     */
    private var n = 0

    @Before fun setUp() {
        TestSupport.startServer()
        TestSupport.server?.outbox?.clear()
        ChApp.DEEPLINKDATA = null
        val store = FirebaseFirestore.getInstance()
        listOf("collections", "listeners").forEach {
            // Reads each private field by reflection and clears it as a map or as a collection,
            // whichever it holds.
            when (val v = FirebaseFirestore::class.java.getDeclaredField(it).apply { isAccessible = true }.get(store)) {
                is MutableMap<*, *> -> v.clear()
                is MutableCollection<*> -> v.clear()
            }
        }
    }

    /** Behind the licence checks as the member with [email], with the push keys the login would store; [link] as the launcher stores it. */
    private fun be(email: String, password: String, link: String? = null): MainActivity {
        PrefsHelper.setBatchId(app, "BATCH-ANDROID-ORG1")
        PrefsHelper.setBatchIdIOS(app, "BATCH-IOS-ORG1")
        ChApp.DEEPLINKDATA = link?.let { Uri.parse(it) }
        return TestSupport.startMain(email = email, password = password)
    }

    private fun duelTab(a: MainActivity): DuelMainFragment {
        // Clicks the learn item only when the learn fragment is not already in the container.
        if (a.supportFragmentManager.findFragmentById(R.id.frame_container) !== a.modulesFragment) a.bottomNavigation.getChildAt(1).performClick()
        // The first load may take long, hence the 60-second limit.
        TestSupport.waitFor("the learn tabs", 60000) { a.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        // Only a resumed DuelMainFragment counts; the same filter picks the one returned.
        TestSupport.waitFor("the duel tab") { a.modulesFragment.childFragmentManager.fragments.any { it is DuelMainFragment && it.isResumed } }
        return a.modulesFragment.childFragmentManager.fragments.first { it is DuelMainFragment && it.isResumed } as DuelMainFragment
    }

    private inline fun <reified T : Fragment> shown(a: MainActivity): T {
        // Polls until a fragment of type T is resumed in the main container, then returns it.
        TestSupport.waitFor(T::class.java.simpleName) { (a.supportFragmentManager.findFragmentById(R.id.frame_container) as? T)?.isResumed == true }
        return a.supportFragmentManager.findFragmentById(R.id.frame_container) as T
    }

    /**
     * Visible TextView texts, buttons included, each followed by "|", depth first; hidden subtrees
     * add nothing. A section header and a name give "A|Anna Berger|".
     */
    private fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> "${v.text}|"
        v is ViewGroup -> v.children.joinToString("") { texts(it) }
        else -> ""
    }

    private fun rows(f: Fragment, rv: Int) = f.requireView().findViewById<RecyclerView>(rv).children.toList()

    private fun row(f: Fragment, rv: Int, text: String): View {
        // Waits up to 30 seconds for a row containing text, then returns the first such row.
        TestSupport.waitFor("a row with $text", 30000) { rows(f, rv).any { text in texts(it) } }
        return rows(f, rv).first { text in texts(it) }
    }

    private fun <T : View> View.v(id: Int): T = findViewById(id)
    /**
     * Runs main-looper tasks posted for the next second of fake time, such as page changes.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun color(id: Int) = app.getColor(id)
    /**
     * The tint's default color; !! fails if the view has no tint.
     */
    private fun tint(v: View) = v.backgroundTintList!!.defaultColor

    /**
     * Answers that carry only correctness, enough for scores and stats.
     */
    private fun answers(vararg ok: Boolean) = ArrayList(ok.map { DuelUserAnswer(userAnswerCorrect = it) })

    /** Writes a game and its four rounds as the players' devices would have; unlisted rounds are unplayed. */
    private fun seed(a: ContractContact, b: ContractContact, vararg played: QuizRound, index: Int = 0, lastPlayed: Long = System.currentTimeMillis()): String {
        // Missing rounds get states 0, 1, 0, 1 by index parity; the new-duel test expects the same
        // pattern from the app.
        val ids = (0..3).map { i ->
            val r = played.getOrNull(i) ?: QuizRound(index = i, state = i % 2)
            // The round's documentID is set to the new document id before it is written.
            Firebase.firestore.collection("QuizRounds_org-1").document("r${++n}").apply { set(r.apply { documentID = id }) }.id
        }
        // The game lists its four round ids in order and gets the given round index and
        // last-played time; its id is returned.
        return Firebase.firestore.collection("QuizGames_org-1").document("g${++n}").apply { set(QuizGame(id, index, a, b, ids.toMutableList(), lastPlayed)) }.id
    }

    private fun <T> stored(kind: String, cls: Class<T>): List<T> {
        var docs: List<T>? = null
        // Takes the first snapshot of the whole collection, then removes the listener so it leaves
        // none behind.
        val reg = Firebase.firestore.collection("${kind}_org-1").addSnapshotListener { qs, _ -> docs = qs!!.documents.map { it.toObject(cls)!! } }
        TestSupport.waitFor(kind) { docs != null }
        reg.remove()
        return docs!!
    }

    private fun roundsOf(game: String): List<QuizRound> {
        // The game's round ids select its rounds, sorted by index.
        val ids = stored("QuizGames", QuizGame::class.java).first { it.documentID == game }.quizRounds
        return stored("QuizRounds", QuizRound::class.java).filter { it.documentID in ids }.sortedBy { it.index }
    }

    /**
     * Fetches all quiz questions from the server and keeps those tagged with the topic id.
     */
    private fun topicQuestions(topic: String): List<DuelQuestion> =
        RetroClient.getInstance().getQuizData("${app.getString(R.string.api_base_endpoint_url)}quiz").blockingFirst().body()!!
            .questions.filter { topic in it.quizTopics }

    private fun answerButtons(q: QuizFragment): List<Button> {
        val pager = q.requireView().v<ViewPager2>(R.id.quizPager)
        lateinit var page: ViewGroup
        // ViewPager2's first child is its internal RecyclerView; waits until the current page is
        // bound and has its answer container.
        TestSupport.waitFor("the question page") {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView?.v<ViewGroup>(R.id.quizAnswerContainer))
                ?.also { page = it } != null
        }
        return page.children.map { it as Button }.toList()
    }

    private fun button(q: QuizFragment, text: String) = answerButtons(q).first { it.text == text }

    // ---- one test a job ----

    @Test fun duelMainListsGamesByTurnWithScoresAndCountsStats() {
        // Round 0 finished with 2 right for player A and 3 for player B; the signed-in member is
        // player B and it is their turn in round 1.
        seed(annaC, leaC, QuizRound(index = 0, state = 2, answersA = answers(true, false, true), answersB = answers(true, true, true)),
            QuizRound(index = 1, state = 1), index = 1)
        // Player A answered round 0 with 1 right, so the opponent's turn shows 1:0.
        seed(leaC, benC, QuizRound(index = 0, state = 1, answersA = answers(true, false, false)))
        val done = (0..3).map { QuizRound(index = it, state = 2) }
        // Finished 2:1, a win for the signed-in member.
        seed(leaC, claraC, done[0].copy(answersA = answers(true, true), answersB = answers(false, true)), done[1], done[2], done[3], index = 3, lastPlayed = -1)
        // Finished 1:1, a draw.
        seed(leaC, annaC, done[0].copy(answersA = answers(true), answersB = answers(true)), done[1], done[2], done[3], index = 3, lastPlayed = -1)
        // This game and the next are 8 days old and count among the finished games.
        seed(leaC, claraC, lastPlayed = System.currentTimeMillis() - 8 * day)
        seed(leaC, benC, QuizRound(index = 0, state = 1, answersA = answers(false)), lastPlayed = System.currentTimeMillis() - 8 * day)
        val a = be(TestSupport.EMAIL, TestSupport.PASSWORD)
        val duel = duelTab(a)

        val mine = row(duel, R.id.yourTurnRv, "Anna Berger")
        // The signed-in member's name and score come first: 3 : 2.
        assertEquals("Lea Test 3 : 2 Anna Berger", mine.v<TextView>(R.id.score).text)
        assertEquals(View.VISIBLE, mine.v<View>(R.id.btnPlay).visibility)
        val theirs = row(duel, R.id.theirTurnRv, "Kaffeefan")
        assertEquals(app.getString(R.string.duel_theirturn_round, 1) + "|1:0|", texts(theirs).substringAfter("Kaffeefan|"))
        TestSupport.waitFor("four finished games") { rows(duel, R.id.finishedRv).size == 4 }
        assertTrue(rows(duel, R.id.finishedRv).all { it.v<View>(R.id.btnPlay).visibility == View.GONE })
        // One game each on the your-turn and their-turn lists.
        assertEquals(listOf(1, 1), listOf(R.id.yourTurnRv, R.id.theirTurnRv).map { rows(duel, it).size })

        duel.requireView().v<View>(R.id.btnStats).performClick()
        val stats = duel.requireView().v<View>(R.id.containerStats)
        assertEquals(View.GONE, duel.requireView().v<View>(R.id.containerPlay).visibility)
        // Over four finished games: 2 wins, 1 draw and 1 loss.
        assertEquals("2|1|1", listOf(R.id.statWins, R.id.statDraws, R.id.statLosses).joinToString("|") { stats.v<TextView>(it).text })

        mine.performClick()
        shown<OverviewFragment>(a)
    }

    @Test fun newDuelCreatesTheGameWithFourRoundsAndBlocksTheOpponentForAWeek() {
        // An earlier game against the same opponent, older than a week, which must not block a new
        // one.
        val old = seed(leaC, annaC, lastPlayed = System.currentTimeMillis() - 8 * day)
        val a = be(TestSupport.EMAIL, TestSupport.PASSWORD)
        duelTab(a).requireView().v<View>(R.id.btnStart).performClick()
        var opp = shown<OpponentFragment>(a)
        row(opp, R.id.contactRecyclerView, "Kaffeefan")
        // Upper case "BERG" still matches, and only the one contact with that surname.
        opp.requireView().v<EditText>(R.id.searchBar).setText("BERG")
        TestSupport.waitFor("the search") { rows(opp, R.id.contactRecyclerView).joinToString("") { texts(it) } == "A|Anna Berger|" }
        row(opp, R.id.contactRecyclerView, "Anna Berger").performClick()

        val overview = shown<OverviewFragment>(a)
        row(overview, R.id.scoreRv, "Du bist dran")
        TestSupport.waitFor("four rounds") { overview.requireView().v<RecyclerView>(R.id.scoreRv).adapter?.itemCount == 4 }
        assertEquals(View.VISIBLE, rows(overview, R.id.scoreRv)[0].v<View>(R.id.btnMyTurn).visibility)
        val game = stored("QuizGames", QuizGame::class.java).single { it.documentID != old }
        assertEquals(listOf(1, 2), listOf(game.playerA.uuid, game.playerB.uuid))
        // The new game gets four rounds with states 0, 1, 0, 1.
        assertEquals(listOf(0, 1, 0, 1), roundsOf(game.documentID).map { it.state })

        a.onBackPressed()
        duelTab(a).requireView().v<View>(R.id.btnStart).performClick()
        opp = shown<OpponentFragment>(a)
        row(opp, R.id.contactRecyclerView, "Anna Berger").performClick()
        TestSupport.waitFor("the blocked toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.duel_opponent_blocked) }
        // The refused second pick creates no game: the old one and the new one make two, and the
        // picker stays open.
        assertEquals(2, stored("QuizGames", QuizGame::class.java).size)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_container) is OpponentFragment)
    }

    @Test fun choosingATopicDrawsTheRoundsQuestionsFromIt() {
        // An unplayed game, so the signed-in member chooses the topic for round 0.
        val game = seed(leaC, annaC)
        val a = be(TestSupport.EMAIL, TestSupport.PASSWORD)
        row(duelTab(a), R.id.yourTurnRv, "Anna Berger").performClick()
        row(shown<OverviewFragment>(a), R.id.scoreRv, "Du bist dran").v<View>(R.id.btnMyTurn).performClick()
        val topics = shown<TopicFragment>(a)
        val start = topics.requireView().v<Button>(R.id.btnStart)
        row(topics, R.id.topicsRv, "Kommunikation")
        // Start stays disabled until a topic is chosen.
        assertTrue(!start.isEnabled)
        row(topics, R.id.topicsRv, "Feedback").v<View>(R.id.btnTopic).performClick()
        assertEquals(app.getString(R.string.duel_topic_choice, "Feedback"), topics.requireView().v<TextView>(R.id.title).text)
        start.performClick()

        val quiz = shown<QuizFragment>(a)
        assertEquals("Feedback", quiz.requireView().v<TextView>(R.id.customTitleText).text)
        val round = roundsOf(game)[0]
        // The chosen topic's id is stored with the round, along with three questions drawn from
        // it.
        assertEquals("qt-2", round.subject.uuid)
        assertEquals(setOf("dq-4", "dq-5", "dq-6"), round.questions.map { it.uuid }.toSet())
        // The buttons follow the first question's answers in order.
        assertEquals(round.questions[0].answers.map { it.text }, answerButtons(quiz).map { it.text })
    }

    @Test fun playingARoundSavesTheAnswersAndPushesTheOpponent() {
        TestSupport.signIn()
        val qs = topicQuestions("qt-1")
        // Round 0 already has a topic and questions, so the quiz opens without the topic choice.
        val game = seed(leaC, annaC, QuizRound(index = 0, state = 0, subject = Topic("Kommunikation", "qt-1"), questions = qs.toMutableList()))
        val a = be(TestSupport.EMAIL, TestSupport.PASSWORD)
        row(duelTab(a), R.id.yourTurnRv, "Anna Berger").performClick()
        row(shown<OverviewFragment>(a), R.id.scoreRv, "Du bist dran").v<View>(R.id.btnMyTurn).performClick()
        val quiz = shown<QuizFragment>(a)
        val next = quiz.requireView().v<Button>(R.id.btnNext)
        fun right(i: Int) = qs[i].answers.first { it.correct }.text
        fun wrong(i: Int) = qs[i].answers.first { !it.correct }.text

        button(quiz, right(0)).performClick()
        // A picked answer is tinted blue until next is pressed.
        assertEquals(color(R.color.duelBlue), tint(button(quiz, right(0))))
        next.performClick()
        // The first next reveals the result; the second moves to the next question.
        assertEquals(color(R.color.quizCorrect), tint(button(quiz, right(0))))
        assertEquals(app.getString(R.string.duel_questions_next), next.text)
        next.performClick(); settle()
        button(quiz, right(1)).performClick()
        // A second pick replaces the first, so this question is recorded as wrong.
        button(quiz, wrong(1)).performClick()
        next.performClick()
        assertEquals(color(R.color.quizWrong), tint(button(quiz, wrong(1))))
        next.performClick(); settle()
        // After one settled second the third question's timer shows 59.
        assertEquals(app.getString(R.string.duel_timer, 59L), next.text)
        // Letting 60 seconds pass without an answer enables finish, and the question counts as
        // wrong: true, false, false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(next.isEnabled)
        assertEquals(app.getString(R.string.duel_questions_finish), next.text)
        next.performClick()

        val overview = shown<OverviewFragment>(a)
        TestSupport.waitFor("the saved round") { roundsOf(game)[0].state == 1 }
        val round = roundsOf(game)[0]
        assertEquals(listOf(true, false, false), round.answersA.map { it.userAnswerCorrect })
        assertEquals(qs.map { it.uuid }, round.answersA.map { it.question })
        // Two pushes, one for each of the two push keys set in be.
        TestSupport.waitFor("two pushes") { TestSupport.server!!.outbox.count { it["kind"].asString == "batch-push" } == 2 }
        TestSupport.server!!.outbox.forEach {
            val body = it.getAsJsonObject("body")
            assertEquals("chapp://duel/$game", body["deeplink"].asString)
            assertEquals("[\"eec55d250047bffdd6af2f9213deb274\"]", body.getAsJsonObject("recipients")["custom_ids"].toString())
            assertEquals(app.getString(R.string.duel_pushtext), body.getAsJsonObject("message")["body"].asString)
        }
        assertEquals(setOf("BATCH-ANDROID-ORG1", "BATCH-IOS-ORG1"), TestSupport.server!!.outbox.map { it["apiKey"].asString }.toSet())
        // The overview colors the member's three answers to match what was saved.
        val first = row(overview, R.id.scoreRv, "Kommunikation")
        assertEquals(listOf(R.color.quizCorrect, R.color.quizWrong, R.color.quizWrong).map { color(it) },
            listOf(R.id.q1Self, R.id.q2Self, R.id.q3Self).map { tint(first.v(it)) })
        assertEquals(View.VISIBLE, first.v<View>(R.id.btnOppTurn).visibility)
    }

    @Test fun closingTheAppDetachesTheDuelsListeners() {
        seed(leaC, annaC)
        row(duelTab(be(TestSupport.EMAIL, TestSupport.PASSWORD)), R.id.yourTurnRv, "Anna Berger")
        TestSupport.closeMain()
        // After closing, no snapshot listener may be left on the store.
        assertEquals(0, (FirebaseFirestore::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(FirebaseFirestore.getInstance()) as Set<*>).size)
    }

    @Test fun aGameLinkOpensTheOverviewWhereTheOpponentPlaysOn() {
        TestSupport.signIn()
        val qs = topicQuestions("qt-2")
        // Round 0 has player A's answers, all right; the member signing in with the link is player
        // B.
        val game = seed(leaC, annaC, QuizRound(index = 0, state = 1, subject = Topic("Feedback", "qt-2"), questions = qs.toMutableList(),
            answersA = ArrayList(qs.map { DuelUserAnswer(question = it.uuid, userAnswerCorrect = true) })))
        val a = be("anna.berger@example.org", "Anna-2024!", "chapp://duel/$game")
        val overview = shown<OverviewFragment>(a)
        var first = row(overview, R.id.scoreRv, "Feedback")
        // Player B's own answers are not shown yet, while the opponent's already are.
        assertEquals(View.INVISIBLE, first.v<View>(R.id.q1Self).visibility)
        assertEquals(color(R.color.quizCorrect), tint(first.v(R.id.q3Opp)))
        assertEquals(View.VISIBLE, first.v<View>(R.id.btnOppHidden).visibility)
        first.v<View>(R.id.btnMyTurn).performClick()

        val quiz = shown<QuizFragment>(a)
        val next = quiz.requireView().v<Button>(R.id.btnNext)
        qs.forEachIndexed { i, q ->
            button(quiz, q.answers.first { it.correct == (i != 1) }.text).performClick()
            // The first next reveals, the second advances; settle lets the page change run.
            next.performClick(); next.performClick(); settle()
        }
        shown<OverviewFragment>(a)
        // Finishing the round moves the game to round index 1.
        TestSupport.waitFor("the next round") { stored("QuizGames", QuizGame::class.java)[0].actualRoundIndex == 1 }
        // Round 0 becomes 2 and round 1 keeps its seeded state 1.
        assertEquals(listOf(2, 1), roundsOf(game).take(2).map { it.state })
        assertEquals(listOf(true, false, true), roundsOf(game)[0].answersB.map { it.userAnswerCorrect })
        first = row(shown(a), R.id.scoreRv, "Feedback")
        assertEquals(color(R.color.quizWrong), tint(first.v(R.id.q2Self)))
        assertEquals(View.VISIBLE, rows(shown<OverviewFragment>(a), R.id.scoreRv)[1].v<View>(R.id.btnMyTurn).visibility)
        // Player B's score first: 2 right against 3.
        assertEquals("2 : 3", shown<OverviewFragment>(a).requireView().v<TextView>(R.id.score).text)
        // Finishing this round sends no push.
        assertTrue(TestSupport.server!!.outbox.isEmpty())
    }
}
