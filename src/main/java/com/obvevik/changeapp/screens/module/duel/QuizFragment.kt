/*
 * Runs one player's turn of a duel quiz. It shows the round's questions one per page with a
 * 60-second countdown each, stores the player's answer in the round, reveals the solution, and at
 * the end moves the round and game state on and pushes a notification to the opponent.
 * onCreateView gets the activity-shared view models and calls observeVm, which builds the pager,
 * resumes at the first unanswered question and starts the timer. The button switches between a
 * submit listener (setAnswers) and a next/finish listener. onDestroy saves progress when the turn
 * was left before the game state was written.
 */
package com.obvevik.changeapp.screens.module.duel

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.BatchClient
import com.obvevik.changeapp.data.BatchMessage
import com.obvevik.changeapp.data.ClientPush
import com.obvevik.changeapp.data.Recipients
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.fillDuelMatchup
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.duel.data.CombinedQuiz
import com.obvevik.changeapp.screens.module.duel.data.DuelViewModel
import com.obvevik.changeapp.screens.module.duel.data.FirestoreViewModel
import com.obvevik.changeapp.screens.module.duel.data.QuizAdapter
import com.obvevik.changeapp.screens.module.duel.data.QuizRoundState
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.bundleOf
import timber.log.Timber

class QuizFragment : BaseFragment() {

    private lateinit var fireVm: FirestoreViewModel
    private lateinit var mView: View
    internal lateinit var viewModel: DuelViewModel
    private lateinit var avatarSelf: CircleImageView
    private lateinit var avatarOpponent: CircleImageView
    private lateinit var score: TextView
    internal lateinit var pager: ViewPager2
    internal lateinit var btn: Button
    internal var mAdapter: QuizAdapter? = null
    /**
     * Index of the final page, compared with pager.currentItem to choose between the "next" and
     * "finish" actions.
     */
    internal var lastQuestionIndex = 0
    private var timer: CountDownTimer? = null
    /**
     * Set only after the game-state update completes; onDestroy skips its auto-save once this is
     * true.
     */
    internal var over = false

    /**
     * Created on first use, so the client is built only when a push is actually sent.
     */
    private val batchClient: BatchClient by lazy { BatchClient.create() }
    private val disposable = CompositeDisposable()

    companion object {
        fun newInstance(topic: String): QuizFragment {
            return QuizFragment().apply {
                // The topic travels in the arguments and is read back in onCreateView for the
                // title.
                arguments = bundleOf("ARG_TOPIC_NAME" to topic)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_duel_quiz, container, false)
        // Both view models are scoped to the activity, so this fragment shares the current match,
        // round and answers with other fragments of that activity.
        viewModel = ViewModelProviders
            .of(requireActivity())
            .get(DuelViewModel::class.java)
        fireVm = ViewModelProviders
            .of(requireActivity())
            .get(FirestoreViewModel::class.java)

        avatarSelf = mView.findViewById(R.id.avatarSelf)
        avatarOpponent = mView.findViewById(R.id.avatarOpponent)
        score = mView.findViewById(R.id.score)
        pager = mView.findViewById(R.id.quizPager)
        btn = mView.findViewById(R.id.btnNext)
        arguments?.getString("ARG_TOPIC_NAME")?.let { topic ->
            mView.findViewById<TextView>(R.id.customTitleText).text = topic
        }

        // The first click submits; setAnswers then installs a next/finish listener and that
        // listener restores this one.
        btn.setOnClickListener { setAnswers() }

        viewModel.current?.also { match ->
            fillDuelMatchup(match, score, avatarOpponent, avatarSelf)
        }

        observeVm()

        return mView
    }

    private fun observeVm() {
        viewModel.getQuestions().observe(viewLifecycleOwner, Observer { list ->
            if (!list.isNullOrEmpty()) {
                // The adapter reports every answer change; the button is enabled only while at
                // least one option is marked true.
                mAdapter = QuizAdapter(list) { roundQ, answer ->
                    viewModel.updateUserAnswers(roundQ, answer)
                    btn.isEnabled = answer.containsValue(true)
                }
                lastQuestionIndex = list.lastIndex
                pager.adapter = mAdapter
                // Swiping is disabled, so pages change only through the button.
                pager.isUserInputEnabled = false

                viewModel.currentRound?.also { round ->
                    // set the current question
                    // Resume at the first question this player has not answered. For example, two
                    // entries in answersA means page 2, the third question.
                    val questionIndex = if (viewModel.current?.iAmA == true) {
                        round.answersA.size
                    } else {
                        round.answersB.size
                    }
                    // Posted to the view's message queue so the jump happens after the adapter is
                    // set; false skips the page animation.
                    pager.post { pager.setCurrentItem(questionIndex, false) }
                    // When every question is already answered, the index equals the list size and
                    // no question is initialized.
                    list.getOrNull(questionIndex)?.also { q ->
                        viewModel.initCurrentQuestion(q)
                    }
                }

                startTimer()
            }
        })
    }

    internal fun setAnswers() {
        // Cancelling stops onFinish from calling setAnswers a second time for the same question.
        timer?.cancel()
        showSolution()
        submitToFirebase()

        // Computed before the listener swap and captured by it, so the choice is fixed for this
        // question.
        val finish = pager.currentItem == lastQuestionIndex
        btn.setText(if (finish) R.string.duel_questions_finish else R.string.duel_questions_next )
        btn.setOnClickListener {
            if (finish) {
                showResultScreen()
            } else {
                // setCurrentItem updates currentItem at once, so the next line loads the question
                // of the new page.
                pager.setCurrentItem(pager.currentItem + 1)
                viewModel.getQuestions().value?.getOrNull(pager.currentItem)?.let { viewModel.initCurrentQuestion(it) }
                startTimer()
            }

            // Touch was blocked in showSolution; the button stays disabled until the adapter
            // callback reports a new answer.
            mAdapter?.setTouchAllowed(true)
            btn.isEnabled = false

            // restore the submit listener
            btn.setOnClickListener { setAnswers() }
        }
    }

    internal fun startTimer() {
        timer?.cancel()
        // Ticks every second. For example, 59,500 ms left shows 59 on the button.
        timer = object: CountDownTimer(60_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btn.text = getString(R.string.duel_timer, millisUntilFinished / 1000)
            }

            // On timeout whatever is in userAnswer is submitted, and the button is enabled because
            // the adapter callback may never have enabled it.
            override fun onFinish() {
                // time is up
                setAnswers()
                btn.isEnabled = true
                // TODO: show dialog that has to be closed before proceeding?
            }

        }.start()
    }

    private fun showResultScreen(pop: Boolean = true) {
        viewModel.currentRound?.also { round ->
            with(round) {
                // If player A just finished and B has no answers yet, it becomes B's turn;
                // otherwise the round is over. The mirror rule applies to B, and any other state
                // also ends the round.
                state = if (state == QuizRoundState.PlayerATurn.ordinal) {
                    if (answersB.isEmpty()) QuizRoundState.PlayerBTurn.ordinal
                    else QuizRoundState.RoundOver.ordinal
                } else if (state == QuizRoundState.PlayerBTurn.ordinal) {
                    if (answersA.isEmpty()) QuizRoundState.PlayerATurn.ordinal
                    else QuizRoundState.RoundOver.ordinal
                } else {
                    QuizRoundState.RoundOver.ordinal
                }
            }
            // The round is written before the game state, which reuses round.state.
            fireVm.updateRound(round)

            // update state on quiz object too
            viewModel.current?.also { match ->
                fireVm.updateGameState(round.state, match)  {
                    if (it != null) {
                        Timber.e(it) // TODO error handling
                    }

                    // build push tag and send it to opponent
                    preparePush(match)

                    over = true
                    // onDestroy passes false because the fragment is already being removed.
                    if (pop) fragmentManager?.popBackStack()
                }
            }
        }
    }

    private fun submitToFirebase() {
        // copy over the answers to right place depending on player
        viewModel.currentRound?.also { round ->
            viewModel.userAnswer?.also {
                // iAmA picks which player's list receives the answer.
                if (viewModel.current?.iAmA == true) {
                    round.answersA.add(it)
                } else {
                    round.answersB.add(it)
                }
                fireVm.updateRound(round)
                // Clearing the answer stops a later setAnswers call, such as the one in onDestroy,
                // from adding the same answer again.
                viewModel.userAnswer = null

            }
        }

        viewModel.current?.also { match ->
            fillDuelMatchup(match, score, avatarOpponent, avatarSelf) // update the score
        }
    }

    private fun showSolution() {
        mAdapter?.setTouchAllowed(false)
        // ViewPager2's first child is its internal RecyclerView; if the view holder of the current
        // page is not found, null is passed on.
        val vh = pager.getChildAt(0)
            ?.let {  it as? RecyclerView }
            ?.findViewHolderForAdapterPosition(pager.currentItem) as? QuizAdapter.VH

        mAdapter?.showSolution(
            viewModel.currQuestion,
            viewModel.userAnswer,
            vh
        )
    }

    internal fun preparePush(data: CombinedQuiz) {
        // A state of 0 sends no push.
        if (data.state == 0) return

        // Notify only while one player's answer list for the current round is still empty.
        val notifyUsers = data.rounds[data.roundIndex].answersA.isEmpty() ||
                          data.rounds[data.roundIndex].answersB.isEmpty()

        if (notifyUsers) {
            // The same recipient is targeted through both the Android and the iOS endpoints.
            sendPush(buildUrl("android"), data.gameID, listOf(data.opponent.batchId))
            sendPush(buildUrl("ios"), data.gameID, listOf(data.opponent.batchId))
        }
    }

    private fun sendPush(url: String, gameId: String, target: List<String>) {
        disposable.add(batchClient.sendClientPush(
            url,
            ClientPush(
                group_id = "ChAppDuell",
                message = BatchMessage(getString(R.string.duel_pushtext)),
                deeplink = "chapp://duel/${gameId}",
                recipients = Recipients(target)
            )
        )
        .observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
        .subscribe({
            // A null response counts as 500, so only a 201 response logs success.
            if (it?.code() ?: 500 == 201) {
                Timber.d("Pushed successfully from client! ${it?.body()?.string()}")
            }
        },{
            Timber.e(it.localizedMessage)
        }))
    }

    private fun buildUrl(which: String): String {
        // Any value other than "android" uses the iOS id; a missing id falls back to "0".
        val batchId = if (which == "android") {
            PrefsHelper.getBatchId(ChApp.instance) ?: "0"
        } else {
            PrefsHelper.getBatchIdIOS(ChApp.instance) ?: "0"
        }
        // For example, the id "abc" gives "abc/transactional/send".
        return "$batchId/transactional/send"
    }

    override fun onDestroy() {
        // here save stats if user went back somehow
        if (!over) {
            // Leaving mid-question marks the current question wrong, then submits it through
            // setAnswers.
            viewModel.setCurrentQuestionWrong()
            setAnswers()

            // save all if the user was at the end of questions
            if (pager.currentItem == lastQuestionIndex) showResultScreen(false)
        }
        super.onDestroy()
    }

    override fun getToolbarTitle(): Int? = null
}
