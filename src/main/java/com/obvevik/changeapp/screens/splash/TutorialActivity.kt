package com.obvevik.changeapp.screens.splash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.data.Provider.TutorialSlide
import com.obvevik.changeapp.data.Provider.TutorialSlideProvider
import com.obvevik.changeapp.helper.Animations.DepthPageTransformer
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.public_.PublicActivity

class TutorialActivity : BaseActivity() {

    private lateinit var tutorialSlideDataProvider: TutorialSlideProvider

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the tutorial slides. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory.
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    /**
     * Stays null until onCreate assigns it, and the adapter reads it with !!, so it must be loaded
     * before the adapter is attached.
     */
    private var tutorialSlides: ArrayList<TutorialSlide>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        
        tutorialSlideDataProvider = TutorialSlideProvider(this)
        tutorialSlides = tutorialSlideDataProvider.get()

        // Create the adapter that will return a fragment for each tutorial slide.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(findViewById<ViewPager>(R.id.tutorial_container), true)

        // Passing true draws later pages first, so the transformer's depth effect layers them
        // correctly.
        findViewById<ViewPager>(R.id.tutorial_container).setPageTransformer(true, DepthPageTransformer())

        // The adapter is attached after setupWithViewPager; with autoRefresh true the tab dots
        // still follow the adapter's page count.
        findViewById<ViewPager>(R.id.tutorial_container).adapter = mSectionsPagerAdapter

        findViewById<TextView>(R.id.txtSkip).setOnClickListener {
            // The tutorial is recorded as completed before leaving, even though the user skipped
            // it.
            PrefsHelper.setTutorialProgress(this, true)
            // Finishing first keeps the tutorial off the back stack, so Back from PublicActivity
            // does not return here.
            finish()
            val intent = Intent(this, PublicActivity::class.java)
            // Carries this activity's launch extras on to PublicActivity; an empty Bundle is used
            // when there are none.
            val bundle = this.intent?.extras ?: Bundle()
            intent.replaceExtras(bundle)
            startActivity(intent)
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the tutorial slides.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return TutorialFragment.newInstance(tutorialSlides!![position])
        }

        override fun getCount(): Int {
            // One page per tutorial slide.
            return tutorialSlides!!.size
        }
    }
}
