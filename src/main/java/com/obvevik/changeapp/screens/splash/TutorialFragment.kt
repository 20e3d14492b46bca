/*
 * Renders one tutorial slide. newInstance packs the slide's title, description and order into the
 * argument bundle, and onCreateView later reads them back to fill the two text views of the
 * inflated layout. Passing the data through arguments instead of constructor parameters lets the
 * framework rebuild the fragment with the same slide after recreation.
 */
package com.obvevik.changeapp.screens.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.Provider.TutorialSlide

import kotlin.jvm.JvmStatic

/**
 * A fragment showing the title and description of one tutorial slide.
 */
class TutorialFragment : Fragment() {

    private var _title: String? = null
    private var _description: String? = null
    private var _slideIndex: Int? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // When arguments is null, the safe calls leave all three fields null, so both text views
        // show no text.
        _title = arguments?.getString(TITLE)
        _description = arguments?.getString(DESCRIPTION)
        _slideIndex = arguments?.getInt(INDEX)

        // container supplies only layout parameters here; the fragment system attaches the
        // returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_tutorial, container, false)
        rootView.findViewById<TextView>(R.id.tutorialSlideTitle).text = _title
        rootView.findViewById<TextView>(R.id.tutorialSlideDescription).text = _description
        return rootView
    }

    companion object {
        /**
         * The fragment argument keys for the slide's title, description and index.
         */
        private const val TITLE = "Title"
        private const val DESCRIPTION = "Description"
        private const val INDEX = "Index"

        /**
         * Returns a new instance of this fragment for the given tutorial slide.
         */

        @JvmStatic
        fun newInstance(tutorialSlide: TutorialSlide): TutorialFragment {
            val fragment = TutorialFragment()
            val args = Bundle()
            args.putString(TITLE, tutorialSlide.title)
            args.putString(DESCRIPTION, tutorialSlide.description)
            // The slide's order is stored under INDEX; a missing key would read back as 0 through
            // getInt.
            args.putInt(INDEX, tutorialSlide.order)
            fragment.arguments = args
            return fragment
        }
    }
}
