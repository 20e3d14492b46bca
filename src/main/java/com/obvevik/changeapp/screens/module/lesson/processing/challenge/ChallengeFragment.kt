/*
 * Shows the challenges of one lesson as a vertical list. newInstance stores the lesson id in the
 * arguments, and onCreate reads it back. onCreateView builds the adapter over the fragment's own
 * `challenges` list. On every onResume, the fragment reloads the lesson, clears and refills that
 * same list from ChallengeRepository, and tells the adapter to redraw. The fragment lifecycle runs
 * onCreateView before onResume, so the lateinit adapter is set before it is notified.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.Models.SharedModels.InterfaceChallenge
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository

class ChallengeFragment : BaseFragment() {
    override fun getToolbarTitle(): Int? = R.string.select_challenge

    /**
     * Stays empty until onCreate reads it from the arguments, so a fragment made without
     * newInstance looks up an empty id.
     */
    private var lessonId: String = ""
    private var lesson: InterfaceLesson? = null
    private lateinit var v: View
    /**
     * This same instance is handed to the adapter, so it is only cleared and refilled, never
     * reassigned.
     */
    private val challenges = arrayListOf<InterfaceChallenge>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var challengeRecycleAdapter: ChallengeRecycleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString returns null when the key is absent, and the cast to String then throws,
            // so creation must go through newInstance.
            lessonId = it.getString(ARG_PARAM1) as String
            lesson = LessonsRepository.getOneById(lessonId)
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-read on each resume instead of reusing the copy from onCreate, so the rows follow the
        // repository's current state after returning from another screen.
        lesson = LessonsRepository.getOneById(lessonId)

        challenges.clear()

        // Both `!!` throw if the lesson id or any challenge uuid is missing from its repository.
        lesson!!.challenges.forEach {
            val challenge = ChallengeRepository.getOneById(it.uuid)
            challenges.add(challenge!!)
        }
        // The adapter holds this list, so it redraws the refilled rows.
        challengeRecycleAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val ARG_PARAM1 = "LESSON_ID"

        fun newInstance(lessonId: String) = ChallengeFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, lessonId)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_challenge, container, false)
        this.recyclerView = v.findViewById(R.id.challengeItemRecyclerView)

        prepareAdapter()

        return v
    }

    private fun prepareAdapter() {
        // `context!!` requires the fragment to be attached, which holds during onCreateView.
        challengeRecycleAdapter = ChallengeRecycleViewAdapter(context!!, challenges, lessonId)

        recyclerView.adapter = challengeRecycleAdapter

        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.setHasFixedSize(true)
    }
}
