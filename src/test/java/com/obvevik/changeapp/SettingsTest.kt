/*
 * Robolectric tests of the settings screen and the account pages it leads to, run against the test
 * server. Each account test registers and signs in its own member through member(), so that
 * account() can read the server-side user back after a change. Logout and deletion are checked by
 * first seeding a full session with session(), then asserting in assertLoggedOut that token, login
 * email, local user rows and avatar file are all cleared and the login screen is started. setUp
 * resets the toasts so each assertion reads only toasts raised in that test.
 */
package com.obvevik.changeapp

import android.preference.Preference
import android.preference.PreferenceFragment
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.batch.android.Batch
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.settings.ChangeNicknameActivity
import com.obvevik.changeapp.screens.aboutme.settings.ChangePasswordActivity
import com.obvevik.changeapp.screens.aboutme.settings.DeleteAccountActivity
import com.obvevik.changeapp.screens.aboutme.settings.ImprintActivity
import com.obvevik.changeapp.screens.aboutme.settings.LogoutActivity
import com.obvevik.changeapp.screens.aboutme.settings.PPActivity
import com.obvevik.changeapp.screens.aboutme.settings.SetReminderActivity
import com.obvevik.changeapp.screens.aboutme.settings.SettingsActivity
import com.obvevik.changeapp.screens.aboutme.settings.TOSActivity
import com.obvevik.changeapp.screens.aboutme.settings.data.ReminderValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings: the push switch and the entries; nickname, password, account deletion and logout, each on an account of its own. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestSupport.startServer()
        ShadowToast.reset()
        TestSupport.closeMain()   // no main screen of another test reacts to the logouts here
    }

    /** Signed in as a new member, the user loaded as after the login. */
    private fun member(name: String): String {
        // Registers a new account for name and signs in, then requests the user load. It waits
        // until the current user has this address, so screens opened next read this member.
        val email = TestSupport.register(name)
        TestSupport.signIn(email)
        ChAppManager.getOneById(true)
        TestSupport.waitFor("the user") { ChAppManager.currentUser?.emailAddress == email }
        return email
    }

    /**
     * Reads the signed-in user from the server with whatever bearer token is current, so it shows
     * what the server stored, not the local copy.
     */
    private fun account() = RetroClient.getInstance().userById.execute().body()!!

    @Test fun settingsSwitchPushAndOpenEveryEntry() {
        PrefsHelper.setReminderEnabled(app, true)
        PrefsHelper.setReminderValues(app, ReminderValues(7, 5, arrayListOf(2, 4)))
        val settings = TestSupport.start(SettingsActivity::class.java)
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        TestSupport.waitFor("the preferences") { fragment.view?.findViewById<ListView>(android.R.id.list)?.adapter != null }
        // ReminderValues(7, 5, [2, 4]) is shown as the zero-padded 07:05 followed by day numbers 2
        // and 4, which are Calendar's Monday and Wednesday. Each day is followed by a space, hence
        // the trailing blank.
        assertEquals("07:05 ${app.getString(R.string.reminder_uhr)} ${app.getString(R.string.reminder_an)} Mon Wed ",
                fragment.findPreference("reminder").summary)

        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // Clicks the adapter row that holds this exact Preference object; first throws if the
        // object is not listed.
        fun click(p: Preference) = list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) === p }, 0)
        val push = fragment.findPreference("pref_enable_push_notifications")
        // Each click flips the global ChApp.PUSH_ENABLED flag and shows a toast with the new
        // state, so two clicks bring it back on.
        click(push)
        assertFalse(ChApp.PUSH_ENABLED)
        assertEquals("Push-Nachrichten sind deaktiviert.", ShadowToast.getTextOfLatestToast())
        click(push)
        assertTrue(ChApp.PUSH_ENABLED)
        assertEquals("Push-Nachrichten sind aktiviert.", ShadowToast.getTextOfLatestToast())

        // Every listed Preference that has an intent is clicked in adapter order, and the started
        // intent is captured. The expected list fixes both which eight entries open a screen and
        // in what order.
        val opened = (0 until list.adapter.count).map { list.adapter.getItem(it) }.filterIsInstance<Preference>()
                .filter { it.intent != null }.map { click(it); shadowOf(settings).nextStartedActivity }
        assertEquals(listOf(SetReminderActivity::class.java, ChangeNicknameActivity::class.java, ChangePasswordActivity::class.java,
                DeleteAccountActivity::class.java, LogoutActivity::class.java, ImprintActivity::class.java, TOSActivity::class.java,
                PPActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        // The last three captured intents, for imprint, terms and privacy policy, are each used to
        // build and set up their activity, which must show a non-empty title.
        for (page in opened.takeLast(3)) {
            val screen = Robolectric.buildActivity(Class.forName(page.component!!.className) as Class<BaseActivity>, page).setup().get()
            assertTrue(screen.findViewById<TextView>(R.id.customTitleText).text.isNotEmpty())
        }
    }

    private fun ChangePasswordActivity.send(old: String, new: String, repeat: String = new): String? {
        findViewById<TextView>(R.id.pwOld).text = old
        findViewById<TextView>(R.id.pwNew).text = new
        findViewById<TextView>(R.id.pwRepeat).text = repeat
        findViewById<View>(R.id.btnSend).performClick()
        // Returns the new-password hint text if the hint is visible, else null; null means no
        // local check stopped the change.
        return findViewById<TextView>(R.id.hintNew).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    @Test fun nicknameIsSetThenRemoved() {
        member("nick")
        val nick = TestSupport.start(ChangeNicknameActivity::class.java)
        val button = nick.findViewById<Button>(R.id.change_nickname_button)
        nick.findViewById<TextView>(R.id.change_nickname_text).text = "Nachteule"
        // The button text follows the member's anonymous flag: it offers activation while the flag
        // is off and removal while it is on.
        assertEquals(app.getString(R.string.activate_nickname), button.text.toString())
        button.performClick()
        TestSupport.waitFor("the saved nickname") { nick.isFinishing }
        assertEquals("Dein Spitzname wurde angepasst!", ShadowToast.getTextOfLatestToast())
        // Saving makes the account anonymous, with the typed text as its pseudonym.
        assertEquals(listOf(true, "Nachteule"), account().let { listOf(it.anonymous, it.pseudonym) })

        // The reopened screen reads ChAppManager.currentUser, so the reload must land first, or
        // the screen would show the old state.
        TestSupport.waitFor("the reloaded user") { ChAppManager.currentUser?.anonymous == true }
        val again = TestSupport.start(ChangeNicknameActivity::class.java)
        assertEquals("Nachteule", again.findViewById<TextView>(R.id.change_nickname_text).text.toString())
        val remove = again.findViewById<Button>(R.id.change_nickname_button)
        assertEquals(app.getString(R.string.remove_nickname), remove.text.toString())
        remove.performClick()
        TestSupport.waitFor("the removed nickname") { again.isFinishing }
        // Removing only clears the anonymous flag.
        assertFalse(account().anonymous)

        TestSupport.waitFor("the reloaded user") { ChAppManager.currentUser?.anonymous == false }
        val kept = TestSupport.start(ChangeNicknameActivity::class.java)   // the nickname kept, saved unedited
        val use = kept.findViewById<Button>(R.id.change_nickname_button)
        assertEquals(app.getString(R.string.activate_nickname), use.text.toString())
        use.performClick()
        TestSupport.waitFor("the nickname in use again") { kept.isFinishing }
        assertEquals(listOf(true, "Nachteule"), account().let { listOf(it.anonymous, it.pseudonym) })
    }

    @Test fun newPasswordMustBeLongEnoughRepeatedAndStrong() {
        val pw = TestSupport.start(ChangePasswordActivity::class.java)
        // Each case is built to fail one check. A short password is reported as too short rather
        // than weak, so the length check is reached first.
        assertEquals(app.getString(R.string.password_too_short), pw.send("alt", " abcd "))   // trimmed: 4
        assertEquals(app.getString(R.string.registration_password_match_error), pw.send("alt", "Sicher-2024!", "Sicher-2024?"))
        assertEquals(app.getString(R.string.password_change_weak), pw.send("alt", "123456789"))   // digits only
        assertEquals(app.getString(R.string.password_change_weak), pw.send("alt", "Ab-12"))      // under 8
        assertTrue(pw.findViewById<View>(R.id.btnSend).isEnabled)   // nothing sent
        pw.findViewById<TextView>(R.id.pwNew).text = "Sicher-2024!xyz"
        // Typing into the new-password field updates the strength label here as on the
        // registration screen.
        assertEquals(app.getString(R.string.secure), pw.findViewById<TextView>(R.id.pwStrengthValue).text.toString())
    }

    @Test fun passwordChangeRefusesAWrongOldOneThenLogsOut() {
        val email = member("password")
        val pw = TestSupport.start(ChangePasswordActivity::class.java)
        // The wrong old password passes every local check and is refused by the server, which
        // shows the old-password hint and leaves the button usable.
        assertNull(pw.send("Falsch-123!", "Neu-Passwort-9!"))
        TestSupport.waitFor("the refusal") { pw.findViewById<View>(R.id.hintOld).visibility == View.VISIBLE }
        assertTrue(pw.findViewById<View>(R.id.btnSend).isEnabled)

        pw.send(TestSupport.PASSWORD, "Neu-Passwort-9!")
        // A successful change ends at the login screen. A login made directly against the server
        // then works only with the new password.
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted(pw).component!!.className)
        assertEquals(app.getString(R.string.password_success), ShadowToast.getTextOfLatestToast())
        val login = { p: String -> AuthService.getService().getLoginToken(email, p, TestSupport.ORG).execute().isSuccessful }
        assertTrue(login("Neu-Passwort-9!"))
        assertFalse(login(TestSupport.PASSWORD))
    }

    /** What logout leaves: no token, login data, local user or avatar, back at the login. */
    private fun assertLoggedOut(from: BaseActivity) {
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted(from).component!!.className)
        assertEquals("", PrefsHelper.getBearerToken(app))
        assertEquals("", PrefsHelper.getLoginEmail(app))
        assertNull(AuthService.bearerToken.value)
        assertNull(Batch.User.identifier)
        assertFalse(File(app.filesDir, "profileImage.jpg").exists())
        // The local user table is counted through TestSupport.offMain and must have no rows left.
        assertTrue(TestSupport.offMain { AppDatabase.getDatabase(app)!!.query("SELECT * FROM user", null).use { it.count } } == 0)
    }

    private fun session(email: String) {
        // Seeds every item that assertLoggedOut checks, so a passing check proves the screen
        // cleared it. The wait makes sure the user row from member() has been stored.
        PrefsHelper.setBearerToken(app, AuthService.bearerToken.value!!)
        PrefsHelper.setLoginEmail(app, email)
        File(app.filesDir, "profileImage.jpg").writeText("avatar")
        TestSupport.waitFor("the stored user") { TestSupport.offMain { AppDatabase.getDatabase(app)!!.query("SELECT * FROM user", null).use { it.count } } > 0 }
    }

    @Test fun deletingTheAccountWipesItAndReturnsToTheLogin() {
        val email = member("delete")
        // The token is kept before deletion clears it, then restored to show that the server no
        // longer returns a user for it.
        val token = AuthService.bearerToken.value
        session(email)
        val delete = TestSupport.start(DeleteAccountActivity::class.java)
        delete.findViewById<View>(R.id.deleteProfileButton).performClick()
        assertLoggedOut(delete)
        AuthService.bearerToken.value = token
        assertFalse(RetroClient.getInstance().userById.execute().isSuccessful)
    }

    @Test fun logoutWipesTheSessionAndReturnsToTheLogin() {
        session(member("logout"))
        val out = TestSupport.start(LogoutActivity::class.java)
        out.findViewById<View>(R.id.button).performClick()
        assertLoggedOut(out)
    }
}
