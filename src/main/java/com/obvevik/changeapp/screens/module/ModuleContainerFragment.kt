/*
 * Shows the learn section as tabs over a ViewPager, whose pages are a course list, the module
 * library and the duel screen. When the view is created, it observes the course list from
 * CourseViewModel. The first emission decides whether the courses tab exists. It then builds a
 * TabAdapter with two or three pages, links the TabLayout to the pager and opens the tab named by
 * currTab. TabAdapter maps positions to fragments and to titles from the same page count, so those
 * two mappings must stay in step.
 */
package com.obvevik.changeapp.screens.module

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.R
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.course.CoursesFragment
import com.obvevik.changeapp.screens.module.course.data.ContractCourse
import com.obvevik.changeapp.screens.module.course.data.CourseViewModel
import com.obvevik.changeapp.screens.module.duel.DuelMainFragment

class ModuleContainerFragment : BaseFragment() {

    private lateinit var viewPager: ViewPager
    /**
     * Tab to open once the pager is built, indexed as in the three-tab layout (0 courses, 1
     * library, 2 duel), and set to -1 once it has been applied.
     */
    var currTab: Int = 1
    var gameId: String? = null

    override fun getToolbarTitle(): Int {
        return R.string.navigation_bottom_learn
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_module_container, container, false)
        viewPager = view.findViewById(R.id.viewPager)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val vm = ViewModelProviders.of(this).get(CourseViewModel::class.java)
        vm.get(
            true
        ).observe(this, object : Observer<List<ContractCourse>?> {
            override fun onChanged(courses: List<ContractCourse>?) {
                // Clears this fragment's observers on vm.get() before the pager is built from this
                // emission.
                vm.get().removeObservers(this@ModuleContainerFragment)
                // A null or empty course list drops the courses tab, which leaves library and
                // duel.
                val count = if (courses.isNullOrEmpty()) {
                    2
                } else {
                    3
                }

                // Only the visible page is resumed.
                viewPager.adapter = TabAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, context, count)
                tabLayout.setupWithViewPager(viewPager)
                if (currTab != -1) {
                    // With only two tabs every page shifts left by one, so currTab 1 (library)
                    // becomes index 0 and currTab 2 (duel) becomes index 1.
                    viewPager.currentItem = if (count == 3) currTab else currTab - 1
                    // Reset so that the requested tab is applied only once.
                    currTab = -1
                }
            }
        })

        return view
    }

    inner class TabAdapter(
        fm: FragmentManager,
        behavior: Int,
        private val context: Context?,
        private val count: Int = 3,
    ) :
        FragmentPagerAdapter(fm, behavior) {
        /**
         * Position 0 is CoursesFragment only in the three-page layout; otherwise every page moves
         * up one, and any position from 2 on is DuelMainFragment.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> if (count == 3) {
                    CoursesFragment()
                } else {
                    ModuleFragment()
                }
                1 -> if (count == 3) {
                    ModuleFragment()
                } else {
                    DuelMainFragment()
                }
                else -> DuelMainFragment()
            }
        }

        override fun getCount(): Int {
            return count
        }

        /**
         * Titles follow the same position mapping as getItem, and a null context gives null
         * titles.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> context?.getString(if (count == 3) R.string.learn_tab_courses else R.string.learn_tab_library)
                1 -> context?.getString(if (count == 3) R.string.learn_tab_library else R.string.title_duel)
                else -> context?.getString(R.string.title_duel)
            }
        }
    }

}
