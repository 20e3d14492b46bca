package com.obvevik.changeapp

import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.chat.ChatDetailActivity
import com.obvevik.changeapp.screens.contact.ContactDetailsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contact list, searched and tapped, and a contact's details. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @Before fun server() { TestSupport.startServer(); org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun main(): MainActivity {
        TestSupport.signIn()
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the user") { ChAppManager.isInitialized.value == true }
        val main = TestSupport.start(MainActivity::class.java)
        TestSupport.waitFor("the home tab") { main.supportFragmentManager.findFragmentById(R.id.frame_container) != null }
        return main
    }

    /** Headers and names as the list shows them, top down. */
    private fun shown(rv: RecyclerView): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            (row.findViewById<TextView>(R.id.titleTextView) ?: row.findViewById(R.id.itemContactName)).text.toString()
        }
    }

    @Test fun contactsInSectionsSearchedAndTappedForDetails() {
        val main = main()
        val fragment = ContactFragment.newInstance(false)
        main.loadFragment(fragment)
        TestSupport.waitFor("the contacts screen") { fragment.view != null }
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.contactRecyclerView)
        TestSupport.waitFor("the contacts") { shown(rv).size > 3 }
        println("SHOWN " + shown(rv))
        val search = fragment.requireView().findViewById<AutoCompleteTextView>(R.id.searchBar)
        search.setText("kaff")
        println("KAFF " + shown(rv))
        search.setText("kaya")
        println("KAYA " + shown(rv))
        search.setText("")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        println("ALL " + shown(rv))
        rv.getChildAt(1).performClick()
        val next = TestSupport.nextStarted(main)
        println("NEXT " + next.component + " " + next.extras?.keySet()?.map { it + "=" + next.extras!!.get(it) })
        val details = TestSupport.start(ContactDetailsActivity::class.java, next)
        TestSupport.waitFor("the details") { details.findViewById<TextView>(R.id.customTitleText).text.isNotEmpty() }
        println("DETAILS " + details.findViewById<TextView>(R.id.customTitleText).text + " | " + details.findViewById<TextView>(R.id.itemRank).text
                + " | " + details.findViewById<TextView>(R.id.itemModuleRank).text + " | " + details.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)
        details.findViewById<android.view.View>(R.id.contactDetailsStartChatButton).performClick()
        val chat = shadowOf(details).nextStartedActivity
        println("CHAT " + chat.component + " " + chat.getIntExtra("CONVERSATION_CONTACT_ID", -1))
    }
}
