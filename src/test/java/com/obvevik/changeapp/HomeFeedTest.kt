/*
 * Robolectric tests exercise the home feed against the local test server. Each test starts the
 * main activity and waits until the HomeFragment's recycler shows rows. Every row is flattened
 * into a string of its visible texts, each followed by "|", and the tests assert on those strings,
 * the home badge, the screens that taps open, and the preferences that mark items read. Setup
 * resets the server's feed and gives ShadowMediaPlayer a media info provider so that screens
 * preparing audio can load. Any layout change that adds, hides or reorders TextViews changes the
 * expected strings. The last test counts LiveData observers to check that the feed is observed
 * once and that its sources are released when the main activity closes.
 */
package com.obvevik.changeapp

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.contact.ContactDetailsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment
import com.obvevik.changeapp.screens.home.HomeFragment
import com.obvevik.changeapp.screens.home.data.HomeFeedRepository
import com.obvevik.changeapp.screens.home.data.HomeViewModel
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeDetailFragment
import com.obvevik.changeapp.screens.news.NewsDetailFragment
import com.obvevik.changeapp.screens.news.NewsRepository
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The home feed: its rows merged from feed, news and other sources, refreshed, paged, tapped; a news item's page. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun server() {
        TestSupport.startServer()
        TestSupport.server?.resetFeed()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }   // the lesson's audio
    }

    @After fun close() = TestSupport.closeMain()

    /**
     * The flattening is depth-first: invisible views and blank TextViews add nothing, each other
     * TextView adds its text plus "|", and a group joins its children's results. For example, a
     * row with "6", "Mai" and a title becomes "6|Mai|Neues Modul Feedback|...". Buttons count as
     * TextViews here.
     */
    private fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> if (v.text.isBlank()) "" else v.text.toString() + "|"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * This needs the current screen's view to exist, because screen()!! and requireView throw
     * before then.
     */
    private fun rowViews(main: MainActivity) = TestSupport.rows(main.screen()!!.requireView().findViewById(R.id.feedRecylerView), 8000)

    private fun rows(main: MainActivity) = rowViews(main).map(::texts)

    /** The feed, once its first row starts with [first]. */
    private fun feed(main: MainActivity, first: String = "12|Juli|Sommerfest"): List<String> {
        // Both conditions must hold at once, so neither a leftover screen nor a stale first row
        // satisfies the wait. The default prefix is the newest news item.
        TestSupport.waitFor("the feed") { main.screen() is HomeFragment && rows(main).firstOrNull()?.startsWith(first) == true }
        return rows(main)
    }

    /**
     * The first row containing the text gets the click, and first throws NoSuchElementException if
     * no row matches.
     */
    private fun tap(main: MainActivity, text: String) = rowViews(main).first { texts(it).contains(text) }.performClick()

    private fun home(main: MainActivity) = main.bottomNavigation.getChildAt(0).performClick()

    /**
     * A missing badge counts as 0, so the result can be compared directly with unread.
     */
    private fun newsBadge(main: MainActivity) = (main.bottomNavigation.getChildAt(0) as ViewGroup).let { if (it.childCount > 1) (it.getChildAt(1) as TextView).text.toString().toInt() else 0 }

    /** Rows counted as unread: all but news (starting with their day) and "load more"; pages loaded before in this JVM stay in the feed. */
    private fun unread(rows: List<String>) = rows.count { !it[0].isDigit() && it != "Mehr laden|" }

    @Test fun feedMergesNewsAndSourcesNewestFirst() {
        val main = TestSupport.startMain()
        val rows = feed(main)
        // The first six rows mix news rows, which start with a day, with rows from other sources
        // in one date order. The load-more row must come last.
        assertEquals(listOf("12|Juli|Sommerfest|Alle sind eingeladen|Am 12. Juli feiern wir im Hof.|",
                "Aktive Challenge|Mit eigenen Worten|Aktiv zuhören|", "Neues Modul|Feedback|",
                "6|Mai|Neues Modul Feedback|Jetzt freigeschaltet|Drei Minuten pro Tag genügen.|",
                "Glückwunsch!|Du hast Einsteiger erreicht!|Level 2|Einsteiger|", "Neue Kontakte|Du hast 2 neue Kontakte|"), rows.take(6))
        assertEquals("Mehr laden|", rows.last())
        assertFalse(rows.any { it.contains("Winterpause") })   // its validity has ended
        // The badge must equal the count of unread rows shown.
        assertEquals(unread(rows), newsBadge(main))
    }

    @Test fun loadMoreAsksTheNextPages() {
        val main = TestSupport.startMain()
        feed(main)
        // Each tap on load more fetches one more page. The test waits for a row from the second
        // page, checks that load more is still last, and then waits for a row from the third page.
        tap(main, "Mehr laden")
        TestSupport.waitFor("the second page") { rows(main).any { it.contains("Neue Lektion: Klar formulieren") } }
        val rows = rows(main)
        assertTrue(rows.containsAll(listOf("Neue Kommentare|Du hast (2) neue Kommentare zur Lektion 'Aktiv zuhören'.|",
                "Neue Kommentare|Ein neuer Kommentar zur Lektion 'Klar formulieren'.|", "Neues Modul|Kommunikation|")))
        assertEquals("Mehr laden|", rows.last())
        tap(main, "Mehr laden")
        TestSupport.waitFor("the third page") { rows(main).contains("Neue Kontakte|Du hast 3 neue Kontakte|") }
    }

    @Test fun pullToRefreshShowsWhatIsNew() {
        val main = TestSupport.startMain()
        feed(main)
        // A comment is posted as another user through the server, expecting status 200. Calling
        // onRefresh directly stands in for the pull gesture, and the new comment row is then
        // expected first.
        assertEquals(200, TestSupport.postAs("anna.berger@example.org", "Anna-2024!", "processing-comment", "processing" to "pro-1", "comment" to "Gerade ausprobiert"))
        (main.screen() as HomeFragment).onRefresh()
        feed(main, "Neue Kommentare")
        assertTrue(rows(main)[0].contains("zur Lektion 'Aktiv zuhören'."))
    }

    @Test fun tappedRowsAreMarkedReadAndOpenTheirScreens() {
        val main = TestSupport.startMain()
        val unread = unread(feed(main))
        // Each pair maps a row prefix to the screen its tap must open. home() goes back to the
        // feed before every tap because the previous tap left it.
        for ((row, screen) in listOf("Glückwunsch!" to AboutMeFragment::class.java, "Aktive Challenge" to ChallengeDetailFragment::class.java,
                "Neues Modul|Feedback" to ModuleDetailFragment::class.java, "Neue Kontakte" to ContactFragment::class.java)) {
            home(main)
            assertTrue(feed(main).any { it.startsWith(row) })
            tap(main, row)
            TestSupport.waitFor("$row opening ${screen.simpleName}") { screen.isInstance(main.screen()) }
        }
        // After the four taps, none of those rows may reappear and the badge must drop by exactly
        // 4, one per tapped row.
        assertTrue(PrefsHelper.isItemRead("feed-9") && PrefsHelper.isItemRead("cha-2") && PrefsHelper.isItemRead("mod-2"))
        home(main)
        val rows = feed(main)
        assertTrue(rows.none { it.startsWith("Glückwunsch!") || it.startsWith("Aktive Challenge") || it.startsWith("Neues Modul|Feedback") || it.startsWith("Neue Kontakte") })
        assertEquals(unread - 4, newsBadge(main))
    }

    @Test fun anOpenedContactLeavesTheGroupAndALoneOneOpensItsDetails() {
        // With contacts 2 and 3 marked opened, only contact 4 remains. The grouped "neue Kontakte"
        // row then gives way to one row naming that contact, and tapping it must start
        // ContactDetailsActivity with USER_ID 4.
        PrefsHelper.setFeedContactOpened(app, 2)
        PrefsHelper.setFeedContactOpened(app, 3)   // on the third page, which an earlier test may have loaded
        val main = TestSupport.startMain()
        feed(main)
        TestSupport.waitFor("the lone contact") { rows(main).contains("Neue Kontakte|Clara Weiss|") }
        assertTrue(rows(main).none { it.contains("neue Kontakte") })
        tap(main, "Clara Weiss")
        val details = TestSupport.nextStarted(main)
        assertEquals(ContactDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(4, details.getIntExtra("USER_ID", 0))
    }

    @Test fun photoReminderAfterThirtyDaysWithoutAProfileImage() {
        // The image stamp is set 31 days back, which is 31 × 24 × 60 × 60 × 1000 ms and one day
        // past thirty. A second user signs in and must see exactly one reminder row plus
        // notification 9 with the same title. Tapping the row opens the profile, and the row must
        // be gone on return.
        PrefsHelper.setProfileImageStamp(app, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000)
        val main = TestSupport.startMain(email = "ben.kaya@example.org", password = "Ben-2024!")
        val rows = feed(main, "Zeit für ein neues Profilbild")
        assertEquals(1, rows.count { it.startsWith("Zeit für ein neues Profilbild") })
        assertEquals("Zeit für ein neues Profilbild", shadowOf(app.getSystemService(NotificationManager::class.java))
                .getNotification(9).extras.getCharSequence("android.title").toString())
        tap(main, "Zeit für ein neues Profilbild")
        TestSupport.waitFor("the profile") { main.screen() is AboutMeFragment }
        home(main)
        assertTrue(feed(main).none { it.startsWith("Zeit für") })
    }

    @Test fun newsPageWithItsBlocksAndAButtonOpeningItsLink() {
        val main = TestSupport.startMain()
        feed(main)
        tap(main, "Sommerfest")
        TestSupport.waitFor("the news page") { main.screen() is NewsDetailFragment && main.screen()!!.view != null }
        val page = main.screen()!!.requireView()
        assertEquals("Sommerfest", page.findViewById<TextView>(R.id.newsDetailTitleText).text)
        assertEquals("12 Juli", "${page.findViewById<TextView>(R.id.newsDetailDateText).text} ${page.findViewById<TextView>(R.id.newsDetailMonthText).text}")
        // The page builder's children are taken in order: a WebView holding the HTML block, an
        // image with id img, and a Button whose click must start an ACTION_VIEW intent for the
        // lesson link.
        val blocks = page.findViewById<LinearLayout>(R.id.pageBuilderContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        assertEquals("<p>Es gibt Musik, Essen und eine kleine Verlosung.</p>", shadowOf(blocks[0] as WebView).lastLoadDataWithBaseURL.data)
        assertEquals(R.id.img, blocks[1].id)
        val button = blocks[2] as Button
        assertEquals("Zur Lektion Feedback", button.text)
        button.performClick()
        val link = TestSupport.nextStarted(main)
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("chapp://lesson/les-3", link.dataString)
    }

    @Test fun aNewsButtonNoAppOpensLeavesThePageOpen() {
        val main = TestSupport.startMain()
        feed(main)
        tap(main, "Sommerfest")
        TestSupport.waitFor("the news page") { main.screen() is NewsDetailFragment && main.screen()!!.view != null }
        // With checkActivities(true), Robolectric's startActivity throws when no activity resolves
        // the intent. Disabling the splash activity leaves nothing to resolve chapp links, so the
        // button click must fail without leaving the news page.
        shadowOf(app).checkActivities(true)
        app.packageManager.setComponentEnabledSetting(ComponentName(app, SplashScreenActivity::class.java),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)   // nothing opens chapp: links
        main.screen()!!.requireView().findViewById<LinearLayout>(R.id.pageBuilderContainer).getChildAt(2).performClick()
        assertTrue(main.screen() is NewsDetailFragment)
    }

    @Test fun theFeedIsObservedOnceAndItsViewModelLetsGoOfTheSources() {
        val main = TestSupport.startMain()
        // The lambda counts observers on the three source LiveData objects. It is first called
        // while main is open, giving the baseline.
        val sources = { listOf(HomeFeedRepository.get(), NewsRepository.getAll(), ChApp.feedRepository!!.get()).map(TestSupport::observers) }
        val withMain = sources()
        val feed = ViewModelProviders.of(main).get(HomeViewModel::class.java).getCurrentFeed()
        feed(main)
        // The feed's observer count must be the same after a refresh and a round trip through the
        // fifth bottom item, so showing the feed again must not add observers.
        val once = TestSupport.observers(feed)
        (main.screen() as HomeFragment).onRefresh()
        main.bottomNavigation.getChildAt(4).performClick()
        TestSupport.waitFor("the profile") { main.screen() is AboutMeFragment }
        home(main)
        feed(main)
        assertEquals(once, TestSupport.observers(feed))
        TestSupport.closeMain()
        // Closing main must drop exactly one observer from each source, so counts of [2, 1, 3]
        // become [1, 0, 2].
        assertEquals(withMain.map { it - 1 }, sources())
    }
}
