/*
 * Tests the learn tab of a started main activity under Robolectric, against a test server started
 * before each test. The main activity is closed after each test. The learn() helper switches the
 * bottom navigation to the learn tab and waits until the pager has an adapter, so each test starts
 * with the tab's child fragments built. The tests check the tab titles and the page selected
 * first, and that a refresh of the module library shows progress newly set on the server. They
 * also check that a module row opens its detail screen, and that no observer remains on the view
 * model or the repositories once the views are gone.
 */
package com.obvevik.changeapp

import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.TestSupport.shown
import com.obvevik.changeapp.TestSupport.waitFor
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.ModuleContainerFragment
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.ModuleFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.data.ModulesRepository
import com.obvevik.changeapp.screens.module.data.ModulesViewModel
import com.obvevik.changeapp.screens.module.duel.DuelMainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The learn tab (courses, library, duel), the module library with its refresh, and a module's lessons. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    @Before fun server() = TestSupport.startServer()
    /**
     * Closing the main activity after each test keeps one test's fragments and observers out of
     * the next test's checks.
     */
    @After fun close() = TestSupport.closeMain()

    /** The learn tab of this class's account, once its pager is built from the courses. */
    private fun learn(): ModuleContainerFragment {
        val main = TestSupport.startMain(email = account)
        // The second child of the bottom navigation is the one whose fragment, modulesFragment, is
        // returned. Waiting for the pager's adapter makes sure the tabs exist before any test
        // reads them.
        main.bottomNavigation.getChildAt(1).performClick()
        waitFor("the learn tabs") { main.modulesFragment.view?.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        return main.modulesFragment
    }

    /**
     * The account is registered lazily, at most once per loaded class and on first use, so every
     * test in this class signs in with the same account.
     */
    companion object { val account by lazy { TestSupport.register("modules") } }

    @Test fun learnTabOpensOnTheLibraryBesideCoursesAndDuel() {
        val learn = learn()
        val tabs = learn.requireView().findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Kurse", "Bibliothek", "Duell"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Position 1 is the library, so the tab opens on the middle page rather than on the
        // courses.
        assertEquals(1, tabs.selectedTabPosition)
        assertTrue(learn.childFragmentManager.fragments.single { it.isResumed } is ModuleFragment)
        // without courses, library and duel remain
        val two = learn.TabAdapter(learn.childFragmentManager, 1, learn.context, 2)
        // With a count of two, titles and fragments both shift down by one against the three-tab
        // layout.
        assertEquals(listOf("Bibliothek", "Duell"), (0..1).map { two.getPageTitle(it) })
        assertTrue(two.getItem(0) is ModuleFragment && two.getItem(1) is DuelMainFragment)
    }

    @Test fun libraryRefreshesAndOpensAModuleWithItsLessons() {
        val learn = learn()
        val library = learn.childFragmentManager.fragments.first { it is ModuleFragment } as ModuleFragment
        val list = library.requireView().findViewById<RecyclerView>(R.id.modulesRecyclerView)
        // shown flattens each row's texts in order, so each module contributes three entries: its
        // name, a count and a percent.
        waitFor("the modules") { shown(list) == listOf("Kommunikation", "0", "0 %", "Feedback", "0", "0 %") }

        // blockingFirst waits for the server's answer, so the refresh below reads the lesson as
        // finished.
        RetroClient.getInstance().setInputFinished("les-3", "2024-06-01T10:00:00Z").blockingFirst()
        library.onRefresh()   // what a pull on the list calls
        waitFor("the new progress") { shown(list).takeLast(3) == listOf("Feedback", "50", "50 %") }
        // Once the new progress is shown, the pull indicator must already be switched off.
        assertFalse(library.requireView().findViewById<SwipeRefreshLayout>(R.id.modulesSwipeRefreshLayout).isRefreshing)

        // Row 0 is the first module listed above, so the detail screen should be titled after it.
        list.getChildAt(0).performClick()
        val main = learn.activity as MainActivity
        waitFor("the module") { main.supportFragmentManager.findFragmentById(R.id.frame_container) is ModuleDetailFragment }
        val detail = main.supportFragmentManager.findFragmentById(R.id.frame_container)!!.requireView()
        waitFor("its lessons") { shown(detail).containsAll(listOf("Aktiv zuhören", "Klar formulieren")) }
        assertEquals("Kommunikation", detail.findViewById<TextView>(R.id.customTitleText).text.toString())
        // the library's view is gone with the learn tab: so is its observer
        assertFalse(ViewModelProviders.of(library).get(ModulesViewModel::class.java).get().hasObservers())
    }

    @Test fun closedAppLeavesNoLearnTabObserverOnTheRepositories() {
        learn()
        TestSupport.closeMain()
        // Both repositories' shared sources are checked together, and the assertion fails if
        // either one still has an observer after the activity is closed.
        assertFalse(ModulesRepository.getAll().hasObservers() || CourseRepository.getAll().hasObservers())
    }
}
