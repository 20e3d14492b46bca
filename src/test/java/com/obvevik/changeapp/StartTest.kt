/*
 * Each test seeds the tutorial flag and customer id in preferences, starts the splash screen under
 * Robolectric and asserts the class of the activity it launches next, which
 * TestSupport.nextStarted waits for while running the main looper.
 */
package com.obvevik.changeapp

import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.public_.PublicActivity
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import com.obvevik.changeapp.screens.splash.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start from the launcher: tutorial, then access code, then login. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so the splash's requests find the loopback server.
     */
    @Before fun server() = TestSupport.startServer()

    private fun startedAfterSplash() = TestSupport.nextStarted(TestSupport.start(SplashScreenActivity::class.java)).component!!.className

    /**
     * Robolectric clears preferences between tests, so neither the tutorial flag nor a customer id
     * is set here.
     */
    @Test fun freshInstallOpensTheTutorial() {
        assertEquals(TutorialActivity::class.java.name, startedAfterSplash())
    }

    @Test fun completedTutorialOpensTheAccessCodeScreen() {
        PrefsHelper.setTutorialProgress(app, true)
        assertEquals(PublicActivity::class.java.name, startedAfterSplash())
    }

    @Test fun storedOrganisationOpensTheLogin() {
        PrefsHelper.setTutorialProgress(app, true)
        PrefsHelper.setCustomerId(app, TestSupport.ORG)
        assertEquals(LoginActivity::class.java.name, startedAfterSplash())
    }
}
