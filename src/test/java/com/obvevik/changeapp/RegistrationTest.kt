/*
 * Robolectric tests drive RegistrationActivity against the server started by
 * TestSupport.startServer. Each test sets the organisation ID and clears the bearer token in setUp
 * before a fresh activity starts. Helpers choose a photo source through the spinner, fill and
 * submit the form, and read back what the server stored by signing in as the new member. Photo
 * results are fed back through the activity shadow's receiveResult, after clearing the
 * started-activity list so later reads see only what the screen starts next. The tests wait with
 * TestSupport.waitFor wherever the checked state appears only after the screen has reacted.
 */
package com.obvevik.changeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.auth.RegistrationActivity
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.helper.CustomDialogRegistration
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.settings.ImprintActivity
import com.obvevik.changeapp.screens.aboutme.settings.PPActivity
import com.obvevik.changeapp.screens.aboutme.settings.TOSActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Registration with an organisation stored as a redeemed code stores it, and the legal pages it links to. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var reg: RegistrationActivity

    /**
     * Each test starts signed out, with the customer ID set to TestSupport.ORG, and the activity
     * is started last so that it begins from that state.
     */
    @Before fun setUp() {
        TestSupport.startServer()
        PrefsHelper.setCustomerId(app, TestSupport.ORG)
        AuthService.bearerToken.value = null
        reg = TestSupport.start(RegistrationActivity::class.java)
    }

    /**
     * A getter, so the File is built from the current activity's filesDir on every read; the tests
     * treat this file as the place where the screen writes the chosen photo.
     */
    private val photo get() = File(reg.filesDir, "profileImage.jpg")

    /** Picks photo source [position] in the spinner; the choice reaches the screen with the next layout. */
    private fun pick(position: Int, done: () -> Boolean) {
        // Spinner positions as these tests use them: 1 opens the camera, 2 the gallery, 3 takes no
        // image. Passing false skips the selection animation.
        reg.findViewById<Spinner>(R.id.spinner).setSelection(position, false)
        TestSupport.waitFor("choice $position", done = done)
    }

    /**
     * Done once the screen has written its no-image placeholder to the photo file.
     */
    private fun pickNoImage() = pick(3) { photo.exists() }

    /**
     * The defaults make a valid entry, and repeat follows password unless given, so each call
     * changes only the field a case is about.
     */
    private fun fill(first: String, last: String = "Neumann", email: String = "nina@example.org",
                     password: String = "Sicher-2024!", repeat: String = password) {
        mapOf(R.id.registration_firstName to first, R.id.registration_lastName to last, R.id.registration_eMail to email,
                R.id.registration_password to password, R.id.registration_password_repeat to repeat)
                .forEach { (id, text) -> reg.findViewById<TextView>(id).text = text }
        // Ticking the legal box is what enables the register button (see
        // termsBoxEnablesTheButton...), so it must come before the click.
        reg.findViewById<CheckBox>(R.id.checkBoxLegals).isChecked = true
        reg.findViewById<View>(R.id.registration_action_button).performClick()
    }

    /** The account the replacement now holds for [email], as its own user call reads it. */
    private fun account(email: String) = TestSupport.signIn(email, "Sicher-2024!").let { RetroClient.getInstance().userById.execute().body()!! }

    @Test fun newMemberRegistersWithACameraPhoto() {
        // A CustomDialogRegistration is already open when the screen starts, and it is confirmed
        // before the spinner is used.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is CustomDialogRegistration && dialog.isShowing)
        dialog.findViewById<View>(R.id.btnConfirm).performClick()

        pick(1) { shadowOf(reg).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(reg).nextStartedActivityForResult
        shadowOf(reg).clearNextStartedActivities()   // the picker's intent stays listed too, and nextStarted reads the newest first
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera result carries its picture as a 64 by 64 bitmap under the data extra; the
        // screen must save it into the photo file checked next.
        shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
        assertTrue(photo.length() > 0)
        val avatar = reg.findViewById<ImageView>(R.id.registration_profile_image)
        // Null while the avatar holds no BitmapDrawable, so the waits below also cover an image
        // that is not yet set.
        fun preview() = (avatar.drawable as? BitmapDrawable)?.bitmap
        TestSupport.waitFor("the camera photo shown") { preview() != null }
        val cameraPreview = preview()

        // a gallery photo chosen next takes the preview's place
        pick(2) { shadowOf(reg).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(reg).nextStartedActivityForResult
        shadowOf(reg).clearNextStartedActivities()
        // A 40 by 80 JPEG in the cache directory, handed back as a file URI in the same way that a
        // gallery picker returns its choice.
        val picked = File(reg.cacheDir, "gallery.jpg")
        picked.outputStream().use { Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(reg).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // This compares identity, not equality: the preview must be a new bitmap object, not the
        // camera bitmap still on show.
        TestSupport.waitFor("the gallery photo shown") { preview() != null && preview() !== cameraPreview }

        fill("Nina", email = "nina.camera@example.org")
        // A successful registration leads to the login screen and leaves a bearer token set; the
        // stored account then has the first name and a non-empty image.
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted(reg).component!!.className)
        assertFalse(AuthService.bearerToken.value.isNullOrEmpty())
        val user = account("nina.camera@example.org")
        assertEquals("Nina", user.firstName)
        assertTrue(user.image.isNotEmpty())
    }

    @Test fun galleryAndNoImage() {
        pick(2) { shadowOf(reg).peekNextStartedActivityForResult() != null }
        // Position 2 starts a GET_CONTENT picker, which is cleared unanswered so that the no-image
        // choice is tested on its own.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(reg).nextStartedActivityForResult.intent.action)
        shadowOf(reg).clearNextStartedActivities()
        pickNoImage()
        assertTrue(photo.length() > 0)   // the placeholder passes the photo check
        fill("Nora", email = "nora.noimage@example.org")
        // Once the login screen is started, the registration counts as finished, and only then is
        // the account read.
        TestSupport.nextStarted(reg)
        assertEquals("", account("nora.noimage@example.org").image)          // but is not sent
    }

    @Test fun checksStopAtTheFirstFailureInOrder() {
        val hints = listOf(R.id.msgViewPhoto, R.id.msgViewNames, R.id.msgViewEmail, R.id.msgViewPassword, R.id.msgViewRepeat)
        // single fails unless exactly one hint is visible, so each case proves that only the first
        // failing check is reported.
        fun shown(hint: Int) = assertEquals(hint, hints.single { reg.findViewById<View>(it).visibility == View.VISIBLE })
        // No photo has been chosen yet, so the photo check fails first even though every other
        // field is valid.
        fill("Nina")
        shown(R.id.msgViewPhoto)
        pickNoImage()
        // With a photo in place, a two-letter first name trips the names check; the next case
        // shows that the last name is checked the same way.
        fill("Al")
        shown(R.id.msgViewNames)
        fill("Nina", last = "Ng")
        shown(R.id.msgViewNames)
        fill("Nina", email = "nina@example")
        shown(R.id.msgViewEmail)
        fill("Nina", password = " abc ")
        shown(R.id.msgViewPassword)
        // The repeat hint carries two messages: a mismatch gives the match error, while the
        // matching but weak "abcdefg" puts the weak-password text into the same view.
        fill("Nina", password = "abcdef1", repeat = "abcdef2")
        shown(R.id.msgViewRepeat)
        assertEquals(app.getString(R.string.registration_password_match_error), reg.findViewById<TextView>(R.id.tvRepeatTextHint).text)
        fill("Nina", password = "abcdefg")
        shown(R.id.msgViewRepeat)
        assertEquals(app.getString(R.string.password_change_weak), reg.findViewById<TextView>(R.id.tvRepeatTextHint).text)
        // No case in this run starts another activity.
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    @Test fun meterRatesThePasswordAsTyped() {
        val field = reg.findViewById<TextView>(R.id.registration_password)
        val meter = reg.findViewById<ProgressBar>(R.id.pwStrength)
        val label = reg.findViewById<TextView>(R.id.pwStrengthValue)
        // lower case alone is weak; "Abcdef1!" is strong only with the full combo bonus; the second "abcdefg1" only if each rating starts afresh
        listOf("abc" to R.string.weak, "abcdefgh" to R.string.weak, "abcdefg1" to R.string.average, "Abcdef1!" to R.string.strong,
                "abcdefg1" to R.string.average, "Pass.Wort-2024!" to R.string.secure).forEach { (password, rating) ->
            field.text = password
            assertEquals(password, app.getString(rating), label.text)
        }
        // After the last entry, rated secure, the bar stands at 4; clearing the field resets it to
        // 0 and blanks the label.
        assertEquals(4, meter.progress)
        field.text = ""
        assertEquals(0, meter.progress)
        assertEquals("", label.text)
    }

    @Test fun termsBoxEnablesTheButtonAndItsLinksOpenTheLegalPages() {
        val button = reg.findViewById<View>(R.id.registration_action_button)
        // The button is disabled until the legal box is ticked.
        assertFalse(button.isEnabled)
        reg.findViewById<CheckBox>(R.id.checkBoxLegals).isChecked = true
        assertTrue(button.isEnabled)

        val wv = reg.findViewById<WebView>(R.id.wvAcceptTosAndPpIntro)
        // The href values are taken in order from the HTML that the intro WebView loaded. Each is
        // passed to its WebViewClient, which must claim the URL and start an activity, so the
        // expected pair, terms then privacy policy, pins both targets and their order.
        val links = Regex("href=\"([^\"]+)\"").findAll(shadowOf(wv).lastLoadDataWithBaseURL.data).map { it.groupValues[1] }.toList()
        val opened = links.map { link ->
            assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request(Uri.parse(link))))
            shadowOf(reg).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(TOSActivity::class.java.name, PPActivity::class.java.name), opened)
    }

    @Test fun usedEmailGets409() {
        pickNoImage()
        fill("Lena", email = TestSupport.EMAIL)
        // TestSupport.EMAIL is expected to be taken already on the server. The refusal appears as
        // a toast that includes the 409 status, and the screen stays where it is.
        TestSupport.waitFor("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Diese Email Adresse wird bereits verwendet (409)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(reg).nextStartedActivity)
    }

    @Test fun legalPagesShowTheirContent() {
        for ((page, heading) in listOf(TOSActivity::class.java to "Nutzungsbedingungen", PPActivity::class.java to "Datenschutzerklärung")) {
            val screen = TestSupport.start(page)
            assertEquals(heading, screen.findViewById<TextView>(R.id.customTitleText).text)
            val url = shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl
            val html = app.assets.open(url.removePrefix("file:///android_asset/")).reader().readText()
            assertTrue(html.contains("<h1>$heading</h1>"))
        }
        val imprint = TestSupport.start(ImprintActivity::class.java)
        assertEquals(app.getString(R.string.imprint), imprint.findViewById<TextView>(R.id.customTitleText).text)
        assertTrue(shadowOf(imprint.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data.contains("<h1>Example GmbH</h1>"))
    }

    /**
     * A minimal main-frame GET request with a user gesture, so that shouldOverrideUrlLoading
     * decides on the URL alone.
     */
    private fun request(url: Uri) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
