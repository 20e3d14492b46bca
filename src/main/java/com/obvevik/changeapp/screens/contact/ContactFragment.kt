/*
 * Shows a searchable, sectioned contact list and makes chosen contacts stand out. The arguments
 * set by newInstance decide whether a tap starts a chat or shows details, and which contact ids to
 * highlight. onCreateView binds the views and the view model. onViewCreated then builds the
 * adapter before it adds the search listeners and the view model observer, because both of them
 * pass lists into that adapter. Each non-empty update sorts the contacts by first name, flags
 * highlighted contacts that are not yet opened, records them as opened in preferences and gives
 * the list to the adapter.
 */
package com.obvevik.changeapp.screens.contact

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.ViewHelper
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.contact.data.SectionedContactsAdapter

/**
 * Bundle keys that newInstance writes and onCreate reads.
 */
private const val ARG_PARAM1 = "START_CHAT"
private const val ARG_PARAM2 = "HIGHLIGHT_IDS"

class ContactFragment : Fragment() {

    /**
     * Stays true only when there is no arguments bundle; inside a bundle, a missing key reads as
     * false.
     */
    private var initiateChatInsteadOfShowingDetails = true
    private lateinit var searchBar: AutoCompleteTextView
    private lateinit var v: View
    private lateinit var vm: ContactsViewModel
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * The full sorted list from the view model. filterContacts searches only this list, so a query
     * made before the first data arrives matches nothing.
     */
    private val allContacts = ArrayList<ContractContact>()
    private var sectionedContactsAdapter : SectionedContactsAdapter? = null
    private var filteredContacts = ArrayList<ContractContact>()
    /**
     * An id is removed once its contact is found already opened, so later updates no longer add
     * that contact to the highlight set.
     */
    private var highlightedContacts = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initiateChatInsteadOfShowingDetails = it.getBoolean(ARG_PARAM1)
            // Keeps the empty default list when the key is absent.
            highlightedContacts = it.getIntegerArrayList(ARG_PARAM2) ?: highlightedContacts
        }
    }

    companion object {
        fun newInstance(initiateChat: Boolean, highlightedContacts: ArrayList<Int> = ArrayList()) =
            ContactFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_PARAM1, initiateChat)
                    putIntegerArrayList(ARG_PARAM2, highlightedContacts)
                }
            }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v =
            inflater.inflate(R.layout.fragment_contact, container, false)
        searchBar = v.findViewById(R.id.searchBar)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // re-creation of the view.
        vm = ViewModelProviders.of(this).get(ContactsViewModel::class.java)
        swipeRefresh = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
            // A pull forces the repository to reload. The result arrives through the LiveData
            // watched in observeVm, which turns the spinner off.
            setOnRefreshListener { vm.get(true) }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because observeVm and filterContacts dereference the adapter with !!.
        prepareContactList()
        setupSearchContacts()
        observeVm()
    }

    private fun setupSearchContacts() {
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs.
        searchBar.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                filterContacts(searchBar.text.toString())
            }
            false
        }
        searchBar.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) { }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            // Filters on every keystroke, so the done action only repeats the last filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filterContacts(s.toString())
            }
        })
    }

    private fun observeVm() {
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed.
        vm.get().observe(viewLifecycleOwner, Observer { t ->
            if(!t.isNullOrEmpty()) {
                allContacts.clear()
                allContacts.addAll(t.sortedBy { it.firstName.toLowerCase() })

                // Contacts that need to be highlighted
                val hlContacts = ArrayList<ContractContact>()
                if(highlightedContacts.isNotEmpty()) {
                    // Sorting the ids makes highlighted contacts append in ascending id order. For
                    // example, with ids [7, 3], contact 3 and then contact 7 end up last.
                    highlightedContacts.sorted().forEach { contactId ->
                        hlContacts.add(t.first {person -> person.uuid == contactId })
                    }
                }

                // Flagging new contacts
                hlContacts.forEach {
                    // Removing a new highlighted contact and adding it back moves it from its
                    // place in name order to the end of the list. Marking it opened makes the next
                    // update take the else branch.
                    if(!getContactOpened(activity!!, it.uuid)) {
                        allContacts.remove(it)
                        it.highlighted = true
                        allContacts.add(it)
                        setContactOpened(it.uuid)
                    } else {
                        // Already opened: drop it from the highlight set and clear its flag, also
                        // on the cached contact the adapter gets next.
                        highlightedContacts.remove(it.uuid)
                        it.highlighted = false
                        sectionedContactsAdapter!!.flag(it.uuid, false)
                    }
                }
                sectionedContactsAdapter!!.setPeople(allContacts)
            }

            // Runs for empty or null lists too, so a refresh that returns nothing still stops the
            // spinner.
            swipeRefresh.isRefreshing = false

        })

    }

    private fun prepareContactList() {
        val contactRecyclerView : RecyclerView = v.findViewById(R.id.contactRecyclerView)
        sectionedContactsAdapter =
            SectionedContactsAdapter(context!!, initiateChatInsteadOfShowingDetails)
        contactRecyclerView.viewTreeObserver.addOnPreDrawListener(ViewHelper.preDrawListener(contactRecyclerView))
        contactRecyclerView.adapter = sectionedContactsAdapter
        contactRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Tells the RecyclerView that changes to its content do not change its own size.
        contactRecyclerView.setHasFixedSize(true)
    }

    private fun setContactOpened(contactId: Int) {
        PrefsHelper.setFeedContactOpened(activity!!, contactId)
    }

    private fun getContactOpened(context: Context, contactId: Int): Boolean {
        // A stored value of -1 means the contact was never recorded as opened.
        return PrefsHelper.getFeedContactOpened(context, contactId) != -1
    }

    fun filterContacts(byQuery: String) {
        // Lowercasing and trimming make the match case-insensitive: "  Ann " becomes "ann".
        val query = byQuery.toLowerCase().trim()
        // Anonymous contacts match only on their pseudonym; an empty query matches everyone.
        filteredContacts = ArrayList(allContacts.filter { (!it.anonymous && it.firstName.toLowerCase().contains(query))
                || (if (it.anonymous) it.pseudonym else it.lastName).toLowerCase().contains(query) }.sortedBy { it.firstName.toLowerCase() })
        // When nothing matches, the adapter keeps showing its current list.
        if(filteredContacts.isNotEmpty()) {
            sectionedContactsAdapter!!.setPeople(filteredContacts)
        }
    }

}
