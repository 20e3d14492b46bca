/*
 * Drives the access-code screen under Robolectric against the replacement server and checks how it
 * handles a refused code. Each test opens PublicActivity through open, with an optional ARG_CODE
 * extra that the screen shows upper-cased. The refused helper taps the button, waits for the error
 * toast and checks that the button is locked and counting down. The main looper's clock is
 * advanced by hand through pass, so lockouts are measured in simulated seconds: 10 after the first
 * refusal and 20 after the second.
 */
package com.obvevik.changeapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.public_.PublicActivity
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
import java.time.Duration

/** The access-code screen against the replacement, which redeems no code. */
@RunWith(RobolectricTestRunner::class)
class AccessCodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: PublicActivity
    /**
     * Both getters look the view up again on each read, so they always refer to the screen most
     * recently opened.
     */
    private val code get() = screen.findViewById<EditText>(R.id.codeInput)
    private val button get() = screen.findViewById<Button>(R.id.redeemCodeButton)

    @Before fun server() = TestSupport.startServer()

    private fun open(arg: String? = null) {
        screen = TestSupport.start(PublicActivity::class.java, Intent(app, PublicActivity::class.java).putExtra("ARG_CODE", arg))
    }

    /**
     * Resets the toast record first, so the wait sees only this tap's toast and not one left from
     * an earlier refusal.
     */
    private fun refused() {
        ShadowToast.reset()
        button.performClick()
        TestSupport.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.onboarding_code_submit_error_description), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.loadingView).visibility)
        assertFalse(button.isEnabled)
        assertTrue(button.text.startsWith(app.getString(R.string.onboarding_code_submit_waiting_text)))
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, so a countdown
     * ends without real waiting.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun refusedCodeLocksTheButtonLongerEachTime() {
        open("abc123")
        assertEquals("ABC123", code.text.toString())
        assertTrue(button.isEnabled)

        // First refusal: after 9 of its 10 seconds the button is still locked, and one more second
        // unlocks it and restores the normal label.
        refused()
        pass(9)
        assertFalse(button.isEnabled)
        pass(1)
        assertTrue(button.isEnabled)
        assertEquals(app.getString(R.string.onboarding_code_submit_label), button.text)

        // Second refusal: the lock now lasts 20 seconds. The code was never accepted, so the app
        // stays unbranded and no other screen is started.
        refused()
        pass(10)
        assertFalse(button.isEnabled)
        pass(10)
        assertTrue(button.isEnabled)
        assertFalse(PrefsHelper.isBranded(app))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test fun buttonNeedsExactlySixCharactersAndNoLockout() {
        open()
        assertEquals("", code.text.toString())
        assertFalse(button.isEnabled)
        // Five or seven characters keep the button disabled; only six enable it, and lower-case
        // input is shown upper-case.
        code.setText("abc12")
        assertFalse(button.isEnabled)
        code.setText("abc123")
        assertEquals("ABC123", code.text.toString())
        assertTrue(button.isEnabled)
        code.setText("abc1234")
        assertFalse(button.isEnabled)

        // After a refusal, entering a different six-character code does not unlock the button
        // before the countdown ends.
        code.setText("xyz789")
        refused()
        code.setText("xyz788")   // typing during the countdown doesn't unlock it
        assertFalse(button.isEnabled)
    }
}
