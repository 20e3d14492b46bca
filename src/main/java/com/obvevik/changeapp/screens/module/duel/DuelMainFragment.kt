/*
 * Builds the duel screen, where two tab buttons switch between a play area and a stats panel. The
 * play area holds three game lists: my turn, their turn and finished. Data comes from
 * activity-scoped view models in two steps: each new `myGames` value is passed to `loadRounds`,
 * and the resulting `combined` list is split by `state` and `expired` into the lists and the win,
 * draw and loss counts. Tapping a game, or a `gameId` left pending on the parent container, opens
 * that game's overview.
 */
package com.obvevik.changeapp.screens.module.duel

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.databinding.FragmentDuelMainBinding
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.ModuleContainerFragment
import com.obvevik.changeapp.screens.module.duel.data.CombinedQuiz
import com.obvevik.changeapp.screens.module.duel.data.DuelViewModel
import com.obvevik.changeapp.screens.module.duel.data.FirestoreViewModel
import com.obvevik.changeapp.screens.module.duel.data.MyTurnAdapter
import com.obvevik.changeapp.screens.module.duel.data.TheirTurnAdapter

class DuelMainFragment : BaseFragment() {
    private lateinit var viewModel: DuelViewModel
    private lateinit var fireVm: FirestoreViewModel
    private lateinit var binding: FragmentDuelMainBinding

    /**
     * All three adapters send clicks to `onGameClicked`; the finished list reuses the
     * `MyTurnAdapter` type.
     */
    private val myTurnAdapter = MyTurnAdapter { onGameClicked(it) }
    private val theirTurnAdapter = TheirTurnAdapter { onGameClicked(it) }
    private val overAdapter = MyTurnAdapter { onGameClicked(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_duel_main, container, false)
        // Both view models are scoped to the activity, so other fragments in that activity share
        // the same instances and data.
        viewModel = ViewModelProviders.of(requireActivity()).get(DuelViewModel::class.java)
        fireVm = ViewModelProviders.of(requireActivity()).get(FirestoreViewModel::class.java)

        setupButtonUi()
        setupGamesUi()

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        (parentFragment as? ModuleContainerFragment)?.let {
            val gameId = it.gameId
            if (gameId != null) {
                // The pending id is cleared before navigating, so resuming this fragment later
                // does not open the same game again.
                it.gameId = null
                onGameClicked(gameId)
            }
        }
    }

    override fun getToolbarTitle(): Int? {
        return null
    }

    private fun setupButtonUi() {
        val red = ColorStateList.valueOf(resources.getColor(R.color.duelRed))
        val blue = ColorStateList.valueOf(resources.getColor(R.color.duelBlue))

        // Each tab button turns itself red and the other blue, and shows only its own container.
        binding.btnDuel.setOnClickListener {
            it.backgroundTintList = red
            binding.btnStats.backgroundTintList = blue
            binding.containerPlay.visibility = View.VISIBLE
            binding.containerStats.root.visibility = View.GONE
        }
        binding.btnStats.setOnClickListener {
            it.backgroundTintList = red
            binding.btnDuel.backgroundTintList = blue
            binding.containerPlay.visibility = View.GONE
            binding.containerStats.root.visibility = View.VISIBLE
        }

        binding.containerPlay.findViewById<View>(R.id.btnStart).setOnClickListener {
            (activity as? MainActivity)?.loadFragment(OpponentFragment())
        }
    }

    private fun setupGamesUi() {
        binding.yourTurnRv.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = myTurnAdapter
        }
        binding.theirTurnRv.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = theirTurnAdapter
        }
        binding.finishedRv.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = overAdapter
        }
        observeVm()
    }

    private fun observeVm() {
        // Null game lists are skipped; the rounds load reports back through `combined`, observed
        // below.
        fireVm.myGames.observe(viewLifecycleOwner, Observer {
            it?.let { fireVm.loadRounds(it) }
        })

        fireVm.combined.observe(viewLifecycleOwner, Observer { reloaded ->
            myTurn(reloaded)
            theirTurn(reloaded)
            over(reloaded)

            reloaded?.let { fillStats(it) }
        })

        // This runs after the observers are registered and clears any selected game each time the
        // view is created.
        fireVm.resetCurrent()
        viewModel.current = null
    }

    // Game state: 1 = my turn, -1 = their turn, 0 = over
    private fun fillStats(data: List<CombinedQuiz>) {
        var wins = 0
        var draws = 0
        var losses = 0

        // An expired game is left out here even when its state is 0, and neither count below
        // matches it, so it adds to no stat.
        val finishedGames = data.filter { it.state == 0 && !it.expired }

        // `iAmA` picks which answer lists are mine. For example, 5 correct answers of mine against
        // 3 of theirs is a win, and 4 against 4 is a draw.
        finishedGames.forEach { game ->
            val myCorrects =
                game.rounds
                    .flatMap { if (game.iAmA) it.answersA else it.answersB }
                    .filter { it.userAnswerCorrect }
                    .size
            val theirCorrects =
                game.rounds
                    .flatMap { if (game.iAmA) it.answersB else it.answersA }
                    .filter { it.userAnswerCorrect }
                    .size
            // For any two ints exactly one branch matches, so each finished, unexpired game is
            // counted once.
            if (myCorrects > theirCorrects) {
                wins++
            } else if (myCorrects == theirCorrects) {
                draws++
            } else if (myCorrects < theirCorrects) {
                losses++
            }
        }

        // An expired game counts against whoever had to move
        losses += data.count { it.state == 1 && it.expired }
        // An expired game where it was their turn (state -1) counts as a win for me.
        wins += data.count { it.state == -1 && it.expired }


        binding.containerStats.statWins.text = wins.toString()
        binding.containerStats.statDraws.text = draws.toString()
        binding.containerStats.statLosses.text = losses.toString()
    }

    private fun myTurn(data: List<CombinedQuiz>?) {
        // Expired games are excluded from the turn lists. A null list is passed on to the adapter
        // as null.
        myTurnAdapter.addItems(data?.filter { it.state == 1 && !it.expired })
    }

    private fun theirTurn(data: List<CombinedQuiz>?) {
        theirTurnAdapter.addItems(data?.filter { it.state == -1 && !it.expired })
    }

    private fun over(data: List<CombinedQuiz>?) {
        // Any expired game shows here, whatever its state, so it never appears in a turn list at
        // the same time.
        val games = data?.filter { it.state == 0 || it.expired }
        overAdapter.addItems(games)
        // The header is hidden when the data is null or no game matches.
        binding.labelFinished.visibility = if (games.orEmpty().isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Used by every list and by `onResume`. Nothing happens when the host activity is not a
     * `MainActivity`.
     */
    private fun onGameClicked(gameId: String) {
        (activity as? MainActivity)?.loadFragment(OverviewFragment.newInstance(gameId))
    }
}
