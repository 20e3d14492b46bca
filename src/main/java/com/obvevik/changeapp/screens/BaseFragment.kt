package com.obvevik.changeapp.screens

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R

abstract class BaseFragment : Fragment() {
    /**
     * Return a string resource id, or null to leave the toolbar title untouched.
     */
    abstract fun getToolbarTitle(): Int?

    /** A keyboard listener added to the window with the view; onDestroyView removes it. */
    protected var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onDestroyView() {
        // The view has left the window by now, whose observer keeps the keyboard listener: removed
        // there, it toggles the bottom navigation of no later screen, which shows again if the
        // keyboard had hidden it.
        keyboardListener?.let {
            activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it)
            (activity as? MainActivity)?.bottomNavigation?.visibility = View.VISIBLE
        }
        super.onDestroyView()
    }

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
