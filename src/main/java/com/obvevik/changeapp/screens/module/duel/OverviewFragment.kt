/*
 * Shows the overview of one duel game, whose id comes from the fragment arguments. The game is
 * loaded through FirestoreViewModel, combined into a CombinedQuiz, and shown in the result list
 * and the score header. Both view models are scoped to the activity, so the quiz stored in
 * DuelViewModel.current is shared with the quiz and topic screens opened from here. Play clicks
 * from the list either resume the current round or open topic selection.
 */
package com.obvevik.changeapp.screens.module.duel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.fillDuelMatchup
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.duel.data.CombinedQuiz
import com.obvevik.changeapp.screens.module.duel.data.DuelViewModel
import com.obvevik.changeapp.screens.module.duel.data.FirestoreViewModel
import com.obvevik.changeapp.screens.module.duel.data.ResultAdapter
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.bundleOf

class OverviewFragment : BaseFragment() {

    private lateinit var fireVm: FirestoreViewModel
    private lateinit var viewModel: DuelViewModel

    override fun getToolbarTitle(): Int? = R.string.duel_overview_title

    private lateinit var avatarSelf: CircleImageView
    private lateinit var avatarOpponent: CircleImageView
    private lateinit var scoreTitle: TextView
    private lateinit var score: TextView
    private lateinit var btnMain: Button
    private lateinit var rv: RecyclerView
    /**
     * Built with the fragment itself; its play callback is routed to onPlayClicked.
     */
    val mAdapter = ResultAdapter(onPlayClick = { onPlayClicked() })

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_duel_overview, container, false)

        // Obtained from the activity, not the fragment, so other duel screens get these same
        // instances.
        fireVm = ViewModelProviders.of(requireActivity()).get(FirestoreViewModel::class.java)
        viewModel = ViewModelProviders.of(requireActivity()).get(DuelViewModel::class.java)

        avatarSelf = view.findViewById(R.id.avatarSelf)
        avatarOpponent = view.findViewById(R.id.avatarOpponent)
        scoreTitle = view.findViewById(R.id.scoreTitle)
        score = view.findViewById(R.id.score)
        rv = view.findViewById(R.id.scoreRv)
        btnMain = view.findViewById(R.id.btnMain)

        rv.adapter = mAdapter
        rv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        btnMain.setOnClickListener {
            fragmentManager?.popBackStack()
        }

        observeVm()
        return view
    }

    // Continues the current round's quiz, or lets the user pick a topic if the round has not started yet.
    private fun onPlayClicked() {
        // Nothing happens while currentRound is null. A round counts as started when its subject
        // uuid is set or either side has answers; the question set is applied before the quiz
        // fragment opens.
        viewModel.currentRound?.let { currentRound ->
            if (currentRound.subject.uuid.isNotEmpty() ||
                    currentRound.answersA.isNotEmpty() ||
                    currentRound.answersB.isNotEmpty()) {

                viewModel.applyQuestionSet()
                (activity as? MainActivity)?.loadFragment(QuizFragment.newInstance(currentRound.subject.name))
            } else {
                (activity as? MainActivity)?.loadFragment(TopicFragment())
            }
        }


    }

    private fun observeVm() {
        // Without an ARG_GAMEID argument nothing is observed or loaded, and the list and header
        // stay empty.
        arguments?.getString("ARG_GAMEID")?.let { gameUuid ->

            fireVm.currentGame.observe(viewLifecycleOwner, Observer {
                it?.let {
                    // A null combined result shows the error toast but is still passed to the
                    // adapter and to bindScoreData. The main button stays visible unless the state
                    // is exactly 1, so it also stays visible for null.
                    fireVm.combineCurrent(it) {
                        it?.let {
                            viewModel.current = it
                        } ?: run {
                            Toast.makeText(context, R.string.duel_overview_error, Toast.LENGTH_SHORT).show()
                        }

                        mAdapter.addItems(it)
                        bindScoreData(it)
                        btnMain.visibility = if (it?.state == 1) View.GONE else View.VISIBLE

                    }

                }

            })

            // Observation is set up first, and then the load for this game id is started.
            fireVm.loadGameById(gameUuid)
        }
    }

    /**
     * Null data is ignored. Otherwise fillDuelMatchup fills the score text and both avatars.
     * scoreTitle is not touched here.
     */
    internal fun bindScoreData(data: CombinedQuiz?) = data?.let {
        fillDuelMatchup(data, score, avatarOpponent, avatarSelf)
    }

    companion object {
        const val DuelMaxRounds = 4

        /**
         * Stores the id under the same key that observeVm reads.
         */
        fun newInstance(gameID: String) = OverviewFragment().apply {
            arguments = bundleOf("ARG_GAMEID" to gameID)
        }
    }


}
