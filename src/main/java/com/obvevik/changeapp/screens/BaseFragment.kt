package com.obvevik.changeapp.screens

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvevik.changeapp.R

abstract class BaseFragment : Fragment() {
    /**
     * Return a string resource id, or null to leave the toolbar title untouched.
     */
    abstract fun getToolbarTitle(): Int?

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The lookups are null-safe, so layouts without the custom toolbar views are skipped.
        getToolbarTitle()?.let { titleId ->
            view?.findViewById<TextView>(R.id.customTitleText)?.text = getString(titleId)
        }
        // Back pops this fragment manager's back stack instead of finishing the activity.
        view?.findViewById<ImageView>(R.id.customToolbarBack)?.setOnClickListener { _ ->
            fragmentManager?.popBackStack()
        }
    }
}
