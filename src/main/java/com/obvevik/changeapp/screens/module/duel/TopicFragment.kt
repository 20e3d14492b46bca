/*
 * Shows the current duel matchup and a two-column grid of quiz topics, lets the user pick one,
 * then fills the current round with that topic's questions and opens the quiz. Both view models
 * are shared with the host activity, so the current duel and round come from the shared duel flow.
 * Control runs from fetchQuizData to the topics observer, which installs the adapter and start
 * button, and then to setupRound, which saves the round and navigates.
 */
package com.obvevik.changeapp.screens.module.duel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.fillDuelMatchup
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.duel.data.DuelViewModel
import com.obvevik.changeapp.screens.module.duel.data.FirestoreViewModel
import com.obvevik.changeapp.screens.module.duel.data.Topic
import com.obvevik.changeapp.screens.module.duel.data.TopicsAdapter
import de.hdodenhof.circleimageview.CircleImageView

class TopicFragment : BaseFragment() {

    private lateinit var viewModel: DuelViewModel
    private lateinit var fireVm: FirestoreViewModel

    /**
     * Stays null until a grid item is tapped, and the start button does nothing while it is null.
     */
    var selectedTopic: Topic? = null
    private lateinit var avatarSelf: CircleImageView
    private lateinit var avatarOpponent: CircleImageView
    private lateinit var score: TextView
    private lateinit var title: TextView
    private lateinit var topicRv: RecyclerView
    private lateinit var btnStart: Button

    override fun getToolbarTitle(): Int? {
        return R.string.duel_topic_title
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_duel_topic, container, false)
        avatarSelf = rootView.findViewById(R.id.avatarSelf)
        avatarOpponent = rootView.findViewById(R.id.avatarOpponent)
        score = rootView.findViewById(R.id.score)
        title = rootView.findViewById(R.id.title)
        topicRv = rootView.findViewById(R.id.topicsRv)
        btnStart = rootView.findViewById(R.id.btnStart)

        // Activity-scoped, so duel state is kept across the duel screens that share this activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(DuelViewModel::class.java)
        fireVm = ViewModelProviders.of(requireActivity()).get(FirestoreViewModel::class.java)

        // Without a current duel the matchup views keep their inflated content.
        viewModel.current?.let {
            fillDuelMatchup(it, score, avatarOpponent, avatarSelf)
        }

        viewModel.getTopics().observe(viewLifecycleOwner, Observer
        {
            // Null or empty topic lists leave the grid untouched; each non-empty emission replaces
            // the adapter and the start listener.
            if (it.isNullOrEmpty().not()) {
                topicRv.layoutManager = GridLayoutManager(context, 2)
                topicRv.adapter = TopicsAdapter(it) {
                    selectedTopic = it
                    title.text = getString(R.string.duel_topic_choice, it.name)
                    btnStart.isEnabled = true
                }
                btnStart.setOnClickListener {
                    selectedTopic?.let {
                        setupRound(it)
                    }
                }
            }
        })

        viewModel.fetchQuizData()

        return rootView
    }

    internal fun setupRound(topic: Topic) {
        // Each call registers another observer on the returned LiveData, and an empty question set
        // causes nothing.
        viewModel.decideQuestionSet(topic.uuid).observe(viewLifecycleOwner, Observer { duelQuestions ->
            if (duelQuestions.isNullOrEmpty().not()) {
                // With no current round, nothing is saved and no navigation happens.
                viewModel.currentRound?.let {
                    it.questions = duelQuestions.toMutableList()
                    it.subject = topic
                    // The round is updated with its questions and subject before the quiz screen
                    // replaces this one.
                    fireVm.updateRound(it)
                    (activity as MainActivity).loadFragment(QuizFragment.newInstance(topic.name),
                        pop = true)
                }
            }
        })
    }
}
