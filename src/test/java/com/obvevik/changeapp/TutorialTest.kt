/*
 * Drives the tutorial's pager, tab dots and skip link, and the update screen the splash opens when
 * the app's reported version is older. Pages are found by their title text, since the pager's
 * child order need not follow page positions. updateNoticeFor sets the reported versionName, runs
 * the splash against the server, asserts that the splash launches UpdateActivity and starts that
 * activity with the very intent the splash built.
 */
package com.obvevik.changeapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.public_.PublicActivity
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import com.obvevik.changeapp.screens.splash.TutorialActivity
import com.obvevik.changeapp.screens.splash.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tutorial slides, and the update notice the splash's version check opens for an older app. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun server() = TestSupport.startServer()

    /**
     * Looks up the built page whose title shows the given string resource; throws
     * NoSuchElementException if that page is not among the pager's current children.
     */
    private fun ViewPager.page(title: Int) = (0 until childCount).map { getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tutorialSlideTitle).text == app.getString(title) }

    @Test fun tutorialShowsSixSlidesAndSkipOpensTheAccessCode() {
        // The ARG_CODE extra lets the test check that the skip forwards it to the access-code
        // screen.
        val tutorial = TestSupport.start(TutorialActivity::class.java,
                Intent(app, TutorialActivity::class.java).putExtra("ARG_CODE", "ABC123"))
        val pager = tutorial.findViewById<ViewPager>(R.id.tutorial_container)
        assertEquals(6, pager.adapter!!.count)
        assertEquals(6, tutorial.findViewById<TabLayout>(R.id.tabDots).tabCount)
        assertEquals(1f, pager.page(R.string.tutorial_title_page_1).scaleX)
        assertEquals(0.75f, pager.page(R.string.tutorial_title_page_2).scaleX)   // the next page waits behind, smaller
        pager.currentItem = 5
        // Idling the main looper lets the pager settle on page 6 and the tab dots follow before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.tutorial_content_page_6),
                pager.page(R.string.tutorial_title_page_6).findViewById<TextView>(R.id.tutorialSlideDescription).text)
        assertEquals(5, tutorial.findViewById<TabLayout>(R.id.tabDots).selectedTabPosition)

        tutorial.findViewById<View>(R.id.txtSkip).performClick()
        assertTrue(PrefsHelper.getTutorialProgress(app))
        assertTrue(tutorial.isFinishing)
        val next = TestSupport.nextStarted(tutorial)
        assertEquals(PublicActivity::class.java.name, next.component!!.className)
        assertEquals("ABC123", next.getStringExtra("ARG_CODE"))
    }

    /** The splash of an app of [version] checks it with the replacement and opens the notice it is sent to. */
    private fun updateNoticeFor(version: String): UpdateActivity {
        // Robolectric's mutable package info changes the versionName the app reads for itself
        // before the splash starts.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = version
        val next = TestSupport.nextStarted(TestSupport.start(SplashScreenActivity::class.java))
        assertEquals(UpdateActivity::class.java.name, next.component!!.className)
        return TestSupport.start(UpdateActivity::class.java, next)
    }

    @Test fun olderAppGetsTheUpdateNotice() {
        // 1.8.0 is older than the 1.9.1 the notice names, and the Later button is offered, unlike
        // for 0.9.0 below.
        val update = updateNoticeFor("1.8.0")
        assertEquals("Version 1.9.1: Duelle mit Kolleginnen und Kollegen.",
                update.findViewById<TextView>(R.id.updateText).text.toString().trim())
        update.findViewById<View>(R.id.btnUpdate).performClick()
        // nextStartedActivity consumes the recorded intent, so the call after the Later click sees
        // only that click's intent.
        val market = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.obvevik.changeapp", market.dataString)

        val later = update.findViewById<View>(R.id.btnLater)
        assertEquals(View.VISIBLE, later.visibility)
        later.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(update).nextStartedActivity.component!!.className)
        assertTrue(update.isFinishing)
    }

    @Test fun breakingUpdateOffersNoLater() {
        // For 0.9.0 the notice hides the Later button, so the update cannot be put off.
        assertEquals(View.GONE, updateNoticeFor("0.9.0").findViewById<View>(R.id.btnLater).visibility)
    }

    @Test fun noticeWithoutUpdateDataGoesStraightToTheLogin() {
        // An intent with only an unrelated extra carries no update data, so the activity goes on
        // to the login as soon as it is created.
        val update = TestSupport.start(UpdateActivity::class.java, Intent(app, UpdateActivity::class.java).putExtra("other", 1))
        assertEquals(LoginActivity::class.java.name, shadowOf(update).nextStartedActivity.component!!.className)
    }
}
