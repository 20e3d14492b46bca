/*
 * Tests the contacts screen against the test server started before each test. Each test loads a
 * ContactFragment into a fresh main screen through open, then reads the list back with shown as
 * header and name strings in display order. Searching sets the search field's text directly.
 * Refreshing calls the SwipeRefreshLayout's own listener, read out by reflection, so no swipe
 * gesture is needed. Taps click the attached row whose name text matches. The expected list all is
 * the reference for the waits in open and for most assertions.
 */
package com.obvevik.changeapp

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevik.changeapp.screens.chat.ChatDetailActivity
import com.obvevik.changeapp.screens.contact.ContactDetailsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Contacts: the list in letter sections, searched, refreshed and tapped, new ones from the feed highlighted; a contact's details. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * One letter header before each group of names, so three contacts give six rows; open waits
     * until exactly this many rows are shown.
     */
    private val all = listOf("A", "Anna Berger", "C", "Clara Weiss", "K", "Kaffeefan")
    /**
     * Set by open; later steps read the activities it started and close it through TestSupport.
     */
    private lateinit var main: MainActivity

    @Before fun server() = TestSupport.startServer()
    @After fun close() = TestSupport.closeMain()

    /** [fragment] loaded in the main screen, as the profile's contacts button (details) or the feed's new contacts (chat) load it. */
    private fun open(fragment: ContactFragment): RecyclerView {
        main = TestSupport.startMain()
        main.loadFragment(fragment)
        // The rows arrive only after the load, so this polls until the view exists and every row
        // is bound; asserting right after loadFragment could see an empty or partial list.
        TestSupport.waitFor("the contacts") { fragment.view != null && shown(list(fragment)).size == all.size }
        return list(fragment)
    }

    private fun list(fragment: ContactFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.contactRecyclerView)

    private fun search(fragment: ContactFragment) = fragment.requireView().findViewById<AutoCompleteTextView>(R.id.searchBar)

    /** Section headers and names, top down. */
    private fun shown(rv: RecyclerView): List<String> =
            TestSupport.rows(rv).map { (it.findViewById<TextView>(R.id.titleTextView) ?: it.findViewById(R.id.itemContactName)).text.toString() }

    /**
     * Looks only at attached children, so the row must be laid out. Header rows have no
     * itemContactName and are skipped. first throws when no attached row shows that name.
     */
    private fun row(rv: RecyclerView, name: String) = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.itemContactName)?.text == name }

    /** What a pull on [fragment]'s list calls. */
    private fun refresher(fragment: ContactFragment) = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(fragment.requireView().findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener

    /**
     * Text of the view with id in the details activity, used for title, rank and level fields.
     */
    private fun text(details: ContactDetailsActivity, id: Int) = details.findViewById<TextView>(id).text.toString()

    /**
     * Covers filtering, restoring the full list, and the route from a row tap to the details and
     * on to a chat.
     */
    @Test fun contactsInSectionsSearchedAndOpenedWithTheirDetails() {
        val fragment = ContactFragment.newInstance(false)
        val rv = open(fragment)
        assertEquals(all, shown(rv))
        search(fragment).setText("cla")
        // Only one name contains "cla", and its letter header is kept with it rather than dropped.
        assertEquals(listOf("C", "Clara Weiss"), shown(rv))
        search(fragment).setText("")
        // The keyboard's done action with an empty field must leave the full list.
        search(fragment).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(all, shown(rv))

        row(rv, "Anna Berger").performClick()
        // Robolectric records startActivity intents instead of launching them, so the intent taken
        // from main is started explicitly to get the details activity.
        val details = TestSupport.start(ContactDetailsActivity::class.java, TestSupport.nextStarted(main))
        assertEquals(listOf("Anna Berger", "Fortgeschritten", "Level 1"), listOf(R.id.customTitleText, R.id.itemRank, R.id.itemModuleRank).map { text(details, it) })
        // This contact's progress bar is expected at 25, alongside the "Level 1" text checked
        // above.
        assertEquals(25, details.findViewById<ProgressBar>(R.id.progressBar).progress)
        details.findViewById<View>(R.id.contactDetailsStartChatButton).performClick()
        val chat = shadowOf(details).nextStartedActivity
        assertEquals(ChatDetailActivity::class.java.name, chat.component!!.className)
        // getIntExtra falls back to 0 when the extra is missing, so an absent id fails here rather
        // than passing by default.
        assertEquals(2, chat.getIntExtra("CONVERSATION_CONTACT_ID", 0))
    }

    @Test fun anAnonymousContactIsFoundByPseudonymOnlyAndShowsNoLevel() {
        val fragment = ContactFragment.newInstance(false)
        val rv = open(fragment)
        search(fragment).setText("kaya")   // the hidden last name: no match, the list stays
        assertEquals(all, shown(rv))
        search(fragment).setText("kaffee")
        // The pseudonym matches, and the list narrows to its header and the pseudonym row.
        assertEquals(listOf("K", "Kaffeefan"), shown(rv))

        row(rv, "Kaffeefan").performClick()
        val details = TestSupport.start(ContactDetailsActivity::class.java, TestSupport.nextStarted(main))
        assertEquals("Kaffeefan", text(details, R.id.customTitleText))
        // Both the progress title and the progress block are hidden for this contact, not only
        // emptied.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.progressTitleTextView, R.id.contactDetailsProgress).map { details.findViewById<View>(it).visibility })
    }

    @Test fun aNewContactFromTheFeedIsHighlightedOnceAndOpensTheChat() {
        // Loaded as the feed loads it: the first argument sends taps to the chat, and the list
        // names contact id 4 as new.
        val rv = open(ContactFragment.newInstance(true, arrayListOf(4)))
        // The highlight shows as a row background; a row that is not new has none.
        assertNotNull(row(rv, "Clara Weiss").background)
        assertNull(row(rv, "Anna Berger").background)
        row(rv, "Clara Weiss").performClick()
        // In this mode a tap starts the chat directly, carrying the tapped contact's id 4, instead
        // of opening the details.
        assertEquals(4, TestSupport.nextStarted(main).getIntExtra("CONVERSATION_CONTACT_ID", 0))

        // A second fragment built with the same new id must no longer highlight it, so the
        // highlight is shown only once.
        val again = ContactFragment.newInstance(true, arrayListOf(4))
        main.loadFragment(again)
        TestSupport.waitFor("the contacts again") { again.view != null && shown(list(again)).size == all.size }
        assertNull(row(list(again), "Clara Weiss").background)
    }

    @Test fun pullToRefreshShowsWhatChangedOnTheServer() {
        val fragment = ContactFragment.newInstance(false)
        val rv = open(fragment)
        val refresh = refresher(fragment)
        for (name in listOf("Annika", "Anna")) {   // renamed on the server, then back
            // Changes the first name on the server as that member; 200 means the change was
            // accepted before the refresh is triggered.
            assertEquals(200, TestSupport.postAs("anna.berger@example.org", "Anna-2024!", "user/change/details", "firstName" to name))
            refresh.onRefresh()
            // Index 1 is the first name row, directly after the "A" header.
            TestSupport.waitFor("$name after the refresh") { shown(rv)[1] == "$name Berger" }
        }
    }

    @Test fun refreshesAddNoObserversAndTheClosedScreenLeavesNone() {
        val fragment = ContactFragment.newInstance(false)
        val rv = open(fragment)
        val contacts = ContactsRepository.getAll()
        // A lambda so each call reads the current counts of both live data sources at that moment.
        val counts = { listOf(TestSupport.observers(contacts), TestSupport.observers(ChApp.contactRepository!!.get())) }
        val opened = counts()
        // Two refreshes in a row; neither may register further observers on either source.
        repeat(2) { refresher(fragment).onRefresh() }
        // Waits for the refreshed list before counting, so no observer is still about to be added.
        TestSupport.waitFor("the refreshed contacts") { shown(rv) == all }
        assertEquals(opened, counts())
        TestSupport.closeMain()
        assertEquals(opened[0] - 1, TestSupport.observers(contacts))   // the screen's view model is cleared
    }
}
