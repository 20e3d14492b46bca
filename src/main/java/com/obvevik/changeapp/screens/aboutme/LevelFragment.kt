/*
 * Shows a rank, a level label and a progress bar derived from the achievement points of the object
 * that ChAppManager.getOneById(false) emits. Each non-null emission is run through
 * AchievementPointsCalculator.convert, and the three results are written to the views.
 */
package com.obvevik.changeapp.screens.aboutme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator

class LevelFragment : Fragment() {

    private lateinit var rank: TextView
    private lateinit var level: TextView
    private lateinit var percentage: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_level, container, false)
        // The field named level is bound to the itemModuleRank view and rank to itemRank; each
        // view receives the text that matches its field name.
        level = view.findViewById(R.id.itemModuleRank)
        rank = view.findViewById(R.id.itemRank)
        percentage = view.findViewById(R.id.progressBar)

        observeVm()

        return view
    }

    private fun observeVm() {
        ChAppManager.getOneById(false).observe(viewLifecycleOwner, Observer {
            it?.let {
                val rankResult = AchievementPointsCalculator.convert(it.achievementPoints)
                rank.text = rankResult.rank
                level.text = "Level ${rankResult.level}"
                percentage.progress = rankResult.percentage.toInt()
            }
        })
    }
}
