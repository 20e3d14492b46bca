/*
 * Shows the user's contacts as a searchable list and starts a duel with the contact the user taps.
 * A tap first creates rounds through the activity-wide FirestoreViewModel, then watches the user's
 * games. No game is created if a game with that contact was played within the last week; otherwise
 * the game is built from the round ids and the overview screen for it opens. The contact list
 * comes from a fragment-scoped ContactsViewModel.
 */
package com.obvevik.changeapp.screens.module.duel

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.contact.ContactsViewModel
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.duel.data.FirestoreViewModel
import com.obvevik.changeapp.screens.module.duel.data.OpponentAdapter

import timber.log.Timber

class OpponentFragment: Fragment() {

    private lateinit var mView: View
    private lateinit var vm: ContactsViewModel
    private lateinit var fireVm: FirestoreViewModel
    private lateinit var searchBar: AutoCompleteTextView
    private lateinit var rv: RecyclerView
    /**
     * Built when the fragment is constructed, before any view exists; every row tap goes to
     * onContactClick.
     */
    private val mAdapter = OpponentAdapter { onContactClick(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_contact, container, false)
        vm = ViewModelProviders.of(this).get(ContactsViewModel::class.java)
        // Scoped to the activity, so other fragments of the same activity get this same
        // FirestoreViewModel instance.
        fireVm = ViewModelProviders.of(requireActivity()).get(FirestoreViewModel::class.java)
        searchBar = mView.findViewById(R.id.searchBar)
        rv = mView.findViewById(R.id.contactRecyclerView)
        mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = false

        rv.adapter = mAdapter
        rv.layoutManager = LinearLayoutManager(rv.context, LinearLayoutManager.VERTICAL, false)
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Filters on the whole current text after each edit, so typing "an" then "ann"
                // ends with the list filtered by "ann".
                mAdapter.filter(searchBar.text.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        observeVm()
        return mView
    }

    private fun observeVm() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed; each non-null
        // emission is passed to addItems and null ones are skipped.
        vm.get(true).observe(viewLifecycleOwner, Observer {
            if(null != it) mAdapter.addItems(it)
        })
    }

    private fun onContactClick(user: ContractContact) {
        // Rounds must exist before a game, because their ids are passed to createGame; a null or
        // empty id list only logs an error.
        fireVm.createRounds { ids ->
            if (null != ids && ids.isNotEmpty()) createGame(user, ids)
            else { Timber.e("Failed to create empty rounds") }
        }
    }

    private fun createGame(user: ContractContact, roundIds: List<String>) {
        // The check runs on each emission of myGames, not once.
        fireVm.myGames.observe(viewLifecycleOwner, Observer { games ->
            // a game with this user played within the last week (in ms) blocks a new one
            val quizGame = games?.find { it.hasUser(user.uuid) && it.lastPlayed + DateUtils.WEEK_IN_MILLIS >= System.currentTimeMillis() }
            // The observer stays attached here, so a later emission is checked again. Example: a
            // game last played 8 days ago fails the week test and does not block.
            if (null != quizGame) {
                Toast.makeText(context, R.string.duel_opponent_blocked, Toast.LENGTH_SHORT).show()
            }
            else {
                // Removed before creating the game, so no later emission can create a second game.
                fireVm.myGames.removeObservers(viewLifecycleOwner)
                fireVm.createGame(user, roundIds) {
                    // The safe cast means nothing opens if the host is not MainActivity.
                    if (null != it) (activity as? MainActivity)?.loadFragment(OverviewFragment.newInstance(it), true)
                    else Timber.e("Failed to create quiz game")
                }
            }
        })
    }
}
