/*
 * Robolectric tests drive LoginActivity against the stub server on port 8090, where even correct
 * credentials end in the licence-limit message, so no test reaches the main screen. setUp starts
 * the server and clears the shared AuthService token, error and loading values, because these
 * outlive each test. Results are read from toasts, the snackbar, stored preferences and started
 * activities.
 */
package com.obvevik.changeapp

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.auth.RegistrationActivity
import com.obvevik.changeapp.helper.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.net.Socket

/** The login against the replacement, whose users all read enabled: false (the licence limit). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestSupport.startServer()
        // The customer id set here reappears in the password-reset address checked below.
        PrefsHelper.setCustomerId(app, TestSupport.ORG)
        AuthService.bearerToken.value = null
        AuthService.isError.value = null
        AuthService.isLoading.value = false
    }

    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<TextView>(R.id.login_input_email).text = email
        findViewById<TextView>(R.id.login_input_password).text = password
        findViewById<View>(R.id.login_button).performClick()
    }

    /**
     * snackbar_text is the text view of a Material snackbar; null means no snackbar is shown.
     */
    private fun LoginActivity.snackbar() =
            findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun LoginActivity.licenceLimitShown() {
        TestSupport.waitFor("the licence answer") { snackbar() != null }
        assertEquals(app.getString(R.string.login_no_more_licenses_error), snackbar())
        // The token is cleared asynchronously, so the test waits for it; after that the stored
        // copy must be empty too, and no activity may have been started.
        TestSupport.waitFor("the tokens cleared") { AuthService.bearerToken.value == null }
        assertEquals("", PrefsHelper.getBearerToken(app))
        assertNull(shadowOf(this).nextStartedActivity)
    }

    @Test fun rightCredentialsMeetTheLicenceLimit() {
        val login = TestSupport.start(LoginActivity::class.java)
        login.submit(TestSupport.EMAIL, TestSupport.PASSWORD)
        login.licenceLimitShown()
        // The limit does not undo the stored credentials: both are kept.
        assertEquals(TestSupport.EMAIL, PrefsHelper.getLoginEmail(app))
        assertEquals(TestSupport.PASSWORD, PrefsHelper.getLoginPass(app))
    }

    @Test fun storedCredentialsLogInOnOpen() {
        PrefsHelper.setLoginEmail(app, TestSupport.EMAIL)
        PrefsHelper.setLoginPass(app, TestSupport.PASSWORD)
        val login = TestSupport.start(LoginActivity::class.java)
        // Stored credentials fill the form and log in without a click.
        assertEquals(TestSupport.EMAIL, login.findViewById<TextView>(R.id.login_input_email).text.toString())
        login.licenceLimitShown()
    }

    @Test fun emptyFieldsAndWrongCredentialsShowTheirMessages() {
        val login = TestSupport.start(LoginActivity::class.java)
        login.submit(TestSupport.EMAIL, "")
        // An empty field is rejected at once, without a request, so the toast needs no wait.
        assertEquals(app.getString(R.string.login_alert_complete_fields_message), ShadowToast.getTextOfLatestToast())

        // Clearing old toasts lets the wait below see only the answer to this submit.
        ShadowToast.reset()
        login.submit(TestSupport.EMAIL, "falsch")
        TestSupport.waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.login_error) + " (Code: 401)", ShadowToast.getTextOfLatestToast())
        // A rejected login stores no email and shows no snackbar.
        assertEquals("", PrefsHelper.getLoginEmail(app))
        assertNull(login.snackbar())
    }

    @Test fun linksOpenPasswordResetAndRegistration() {
        val login = TestSupport.start(LoginActivity::class.java)
        login.findViewById<View>(R.id.login_forgot_password_label).performClick()
        val browser = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:8090/reset-password/" + TestSupport.ORG, browser.dataString)
        login.findViewById<View>(R.id.login_register_label).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test fun overlayRunsWhileTheRequestIsOut() {
        val login = TestSupport.start(LoginActivity::class.java)
        val overlay = login.findViewById<View>(R.id.loadingView)
        val running = login.findViewById<ImageView>(R.id.nilopard_running).background as AnimationDrawable
        assertEquals(View.INVISIBLE, overlay.visibility)
        // An unfinished request keeps the replacement's single dispatcher busy, so the login stays out.
        Socket("127.0.0.1", 8090).use { busy ->
            busy.getOutputStream().write("GET /api/ HTTP/1.1\r\n".toByteArray())
            // The pause gives the server time to take the half-sent request before the login is
            // sent behind it.
            Thread.sleep(300)
            login.submit(TestSupport.EMAIL, TestSupport.PASSWORD)
            TestSupport.waitFor("the overlay") { overlay.visibility == View.VISIBLE }
            assertTrue(running.isRunning)
        }
        // Closing the socket frees the dispatcher; the login then gets its answer, and the overlay
        // and its animation stop.
        TestSupport.waitFor("the answers") { login.snackbar() != null && overlay.visibility == View.INVISIBLE }
        assertFalse(running.isRunning)
    }

    @Test fun overlayGoesAwayWhenTheServerCannotBeReached() {
        val login = TestSupport.start(LoginActivity::class.java)
        // With the server stopped, the connection error must reach the toast and the overlay must
        // still be hidden afterwards.
        TestSupport.server!!.stop()
        try {
            login.submit(TestSupport.EMAIL, TestSupport.PASSWORD)
            TestSupport.waitFor("the error") { ShadowToast.getTextOfLatestToast()?.contains("Failed to connect") == true }
            TestSupport.waitFor("the overlay gone") { login.findViewById<View>(R.id.loadingView).visibility == View.INVISIBLE }
        } finally {
            // A new server on the same port is stored back in TestSupport.server for the tests
            // that follow.
            TestSupport.server = ApiServer.start(8090)
        }
    }
}
