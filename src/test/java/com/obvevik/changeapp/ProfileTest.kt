/*
 * Tests the profile tab and the edit-profile activity, each time for a freshly registered account,
 * against a test server started before each test. The profile helper opens the tab and waits for
 * its fragment's view. Its tests check the name, the level tab, the avatar spinner's camera,
 * gallery and no-picture choices, and the buttons that start other screens. Results started by the
 * activity are handled through Robolectric's shadow: peeking shows that a start happened, and
 * taking it consumes it, so later waits only see newer starts. What the server holds is read again
 * each time through account(), and a separate test checks that leaving the profile removes its
 * observer from the current user.
 */
package com.obvevik.changeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.aboutme.CertCollectionFragment
import com.obvevik.changeapp.screens.aboutme.EditProfileActivity
import com.obvevik.changeapp.screens.aboutme.LevelFragment
import com.obvevik.changeapp.screens.aboutme.settings.SettingsActivity
import com.obvevik.changeapp.screens.contact.ContactFragment
import com.obvevik.changeapp.screens.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The profile tab: name, level and certificate tabs, the avatar from camera, gallery or none, its buttons; editing the name. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The application supplies the files and cache directories used for the placeholder image and
     * the test photo.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun server() = TestSupport.startServer()

    /** The account as the replacement holds it, read with the signed-in token. */
    private fun account() = RetroClient.getInstance().userById.execute().body()!!

    private fun profile(main: MainActivity): AboutMeFragment {
        // The fifth child of the bottom navigation opens the profile, and the wait ensures that
        // its view exists before any field is read.
        main.bottomNavigation.getChildAt(4).performClick()
        TestSupport.waitFor("the profile") { (main.screen() as? AboutMeFragment)?.view != null }
        return main.screen() as AboutMeFragment
    }

    @Test fun profileShowsTheMemberAndChangesTheAvatar() {
        // A fresh account keeps avatar changes out of other tests.
        val main = TestSupport.startMain(email = TestSupport.register("profile"))
        val profile = profile(main)
        val v = profile.requireView()
        TestSupport.waitFor("the name") { v.findViewById<TextView>(R.id.usernameTextView).text.toString() == "Erika Muster" }

        TestSupport.waitFor("the level tab") { profile.childFragmentManager.fragments.any { it is LevelFragment && it.view != null } }
        val level = profile.childFragmentManager.fragments.first { it is LevelFragment }.requireView()
        TestSupport.waitFor("the rank") { level.findViewById<TextView>(R.id.itemRank).text.toString() == "Einsteiger" }
        assertEquals("Level 1", level.findViewById<TextView>(R.id.itemModuleRank).text.toString())
        // The bar of the level tab stands at 25 for this new account.
        assertEquals(25, level.findViewById<ProgressBar>(R.id.progressBar).progress)
        val tabs = v.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Level", "Zertifikate"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        TestSupport.waitFor("the certificates tab") { profile.childFragmentManager.fragments.any { it is CertCollectionFragment && it.view != null } }

        val spinner = v.findViewById<Spinner>(R.id.spinner)
        // Passing false selects without animation, and the selection starts the spinner's action.
        // Index 1 opens the camera, 2 the gallery and 3 removes the picture.
        spinner.setSelection(1, false)
        // Peeking leaves the recorded start in place, and nextStartedActivityForResult below
        // consumes it.
        TestSupport.waitFor("the camera") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The result carries a 64 by 64 bitmap under the "data" extra, where an image-capture
        // result puts its thumbnail; the server must then hold an image.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
        TestSupport.waitFor("the photo at the server") { account().image.isNotEmpty() }

        spinner.setSelection(2, false)
        TestSupport.waitFor("the gallery") { shadowOf(main).peekNextStartedActivityForResult() != null }
        // The gallery's start is taken but no result is delivered, so the image on the server
        // stays as it was.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).nextStartedActivityForResult.intent.action)

        spinner.setSelection(3, false)
        // Choosing no picture clears the server's image, while a non-empty placeholder file is
        // still written locally.
        TestSupport.waitFor("no picture at the server") { account().image.isEmpty() }
        assertTrue(File(app.filesDir, "profileImage.jpg").length() > 0)   // the placeholder

        v.findViewById<View>(R.id.settingsButton).performClick()
        // nextStarted consumes the started intent, so each button is checked against its own
        // start.
        assertEquals(SettingsActivity::class.java.name, TestSupport.nextStarted(main).component!!.className)
        v.findViewById<View>(R.id.editProfileButton).performClick()
        assertEquals(EditProfileActivity::class.java.name, TestSupport.nextStarted(main).component!!.className)
        v.findViewById<View>(R.id.contactsButton).performClick()
        TestSupport.waitFor("the contacts") { main.screen() is ContactFragment }
        // the profile again, after the home feed's row has opened the contacts once more
        main.bottomNavigation.getChildAt(0).performClick()
        // feedRow returns null until the home screen has a view and the row is found, which lets
        // the wait poll it.
        TestSupport.waitFor("the new contacts row") { feedRow(main, "Neue Kontakte") != null }
        feedRow(main, "Neue Kontakte")!!.performClick()
        TestSupport.waitFor("the contacts again") { main.screen() is ContactFragment }
        // profile() clicks the tab again and returns the new fragment, whose level tab must be
        // rebuilt after the trip through home and contacts.
        TestSupport.waitFor("the level tab again") { profile(main).childFragmentManager.fragments.any { it is LevelFragment && it.view != null } }
    }

    @Test fun theProfileLeftKeepsNoObserverOfTheUser() {
        val main = TestSupport.startMain()
        val user = ChAppManager.getOneById(false)
        // The observers of the current user are counted before the profile is opened, then
        // compared with the count after the profile is left.
        val before = TestSupport.observers(user)
        val profile = profile(main)
        TestSupport.waitFor("the level tab") { profile.childFragmentManager.fragments.any { it is LevelFragment && it.view != null } }
        main.bottomNavigation.getChildAt(0).performClick()
        TestSupport.waitFor("the home tab") { main.screen() is HomeFragment }
        assertEquals(before, TestSupport.observers(user))
    }

    /** The home feed's row that shows [text]. */
    private fun feedRow(main: MainActivity, text: String): View? {
        // Returns null until the current screen has a view with the feed list, so callers can poll
        // it.
        val rv = main.screen()?.view?.findViewById<RecyclerView>(R.id.feedRecylerView) ?: return null
        return TestSupport.rows(rv, 8000).firstOrNull { text in TestSupport.shown(it) }
    }

    @Test fun editProfileSavesTheNamesAndKeepsThePhoto() {
        val main = TestSupport.startMain(email = TestSupport.register("edit"))
        // Any non-empty file will do: 100 bytes counting up from 0.
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        // updateProfile is given empty names and the photo, and the wait below confirms that the
        // image reached the server.
        ChAppManager.updateProfile("", "", photo)
        TestSupport.waitFor("the photo at the server") { account().image.isNotEmpty() }

        profile(main).requireView().findViewById<View>(R.id.editProfileButton).performClick()
        // The activity is built with the intent that the profile button started, so it opens as it
        // would from the app.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, TestSupport.nextStarted(main)).setup().get()
        val first = edit.findViewById<TextView>(R.id.firstName)
        // The form is filled with the account's stored first name.
        assertEquals("Erika", first.text.toString())
        edit.findViewById<View>(R.id.saveProfileButton).performClick()
        assertTrue(edit.isFinishing)   // unchanged: closes

        val again = TestSupport.start(EditProfileActivity::class.java)
        again.findViewById<TextView>(R.id.firstName).text = "Eva"
        again.findViewById<TextView>(R.id.lastName).text = "Berg"
        // Saving changed names must close the activity and send both names.
        again.findViewById<View>(R.id.saveProfileButton).performClick()
        assertTrue(again.isFinishing)
        TestSupport.waitFor("the new name at the server") { account().firstName == "Eva" }
        assertEquals("Berg", account().lastName)
        // The photo uploaded earlier survives a save that changed only the names.
        assertTrue(account().image.isNotEmpty())
        // The locally held user has to reload too, so other screens show the new name.
        TestSupport.waitFor("the reloaded user") { ChAppManager.currentUser?.firstName == "Eva" }
    }
}
