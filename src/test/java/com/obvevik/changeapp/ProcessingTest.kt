package com.obvevik.changeapp

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.commentthread.ProcessingCommentThreadFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The processing question with its comments, and a comment's thread of replies. */
@RunWith(RobolectricTestRunner::class)
class ProcessingTest {
    @After fun close() = TestSupport.closeMain()

    private fun onServer(processing: String) = RetroClient.getInstance().getProcessingCommentsById(processing).blockingFirst()

    private fun RecyclerView.rowWith(text: String): View {
        fun find() = (0 until childCount).map { getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.comment_item_commentText)?.text == text }
        TestSupport.waitFor("a row reading '$text'") { find() != null }
        return find()!!
    }

    private fun post(main: MainActivity, text: String) {
        main.findViewById<EditText>(R.id.processingMainTextInput).setText(text)
        main.findViewById<View>(R.id.processingMainSendMessageButton).performClick()
    }

    /** Reports through the dialog with the reason at [reason], and waits until the server has it. */
    private fun report(row: View, reason: Int, processing: String, comment: String) {
        row.findViewById<View>(R.id.reportOverlay).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(reason)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor("the report of $comment") { onServer(processing).first { it.uuid == comment }.reported }
    }

    private fun toggleFollow(main: MainActivity, now: String, following: () -> Boolean) {
        val label = main.waitView<TextView>(R.id.textFollow, "the follow label") { it.text.toString() == now }
        val before = following()
        main.findViewById<View>(R.id.btnFollow).performClick()
        assertTrue(label.text.toString() != now)
        TestSupport.waitFor("the follow change on the server") { following() != before }
    }

    @Test fun processingShowsItsQuestionAndTakesCommentsFollowAndReports() {
        val main = mainWithLessons()
        main.loadFragment(ProcessingFragment.newInstance("les-1"))
        val list = main.waitView<RecyclerView>(R.id.processingMainCommentsRecyclerView)
        assertEquals("Zuhören im Alltag", main.waitView<TextView>(R.id.processingMainTitle, "the title") { it.text.isNotEmpty() }.text)
        val replies = onServer("pro-1").count { it.parent == "com-1" }
        assertEquals("($replies)", list.rowWith("Wenn nebenbei das Telefon klingelt.").findViewById<TextView>(R.id.comment_item_answerCount).text)
        assertEquals("Kaffeefan", list.rowWith("In langen Meetings am Nachmittag.").findViewById<TextView>(R.id.comment_item_userName).text)

        val before = onServer("pro-1").size
        post(main, "")
        assertEquals("Bitte gib eine Nachricht ein und versuche es erneut!", ShadowToast.getTextOfLatestToast())
        post(main, "Ich lege das Telefon weg.")
        assertEquals("Lea Test", list.rowWith("Ich lege das Telefon weg.").findViewById<TextView>(R.id.comment_item_userName).text)
        assertEquals(before + 1, onServer("pro-1").size)

        val following = { RetroClient.getInstance().getProcessingById("pro-1").execute().body()!!.following }
        toggleFollow(main, "Du folgst", following)
        toggleFollow(main, "Folgen", following)

        report(list.rowWith("In langen Meetings am Nachmittag."), 3, "pro-1", "com-3")
    }

    @Test fun failedLoadShowsTheErrorFrame() {
        val main = mainWithLessons()
        AuthService.bearerToken.value = "expired"
        try {
            main.loadFragment(ProcessingFragment.newInstance("les-2"))
            main.waitView<View>(R.id.error_info_frame, "the error frame") { it.visibility == View.VISIBLE }
        } finally {
            TestSupport.signIn()
        }
    }

    @Test fun threadFromACommentAndFromALinkTakesRepliesFollowAndReports() {
        val main = mainWithLessons()
        ChApp.DEEPLINKDATA = Uri.parse("chapp://comment/les-1/pro-1/com-1")
        TestSupport.main!!.pause().resume()
        TestSupport.waitFor("the thread from the link") { main.screen() is ProcessingCommentThreadFragment }
        val parent = main.waitView<TextView>(R.id.comment_item_commentText, "the link's comment") { it.text.isNotEmpty() }
        assertEquals("Wenn nebenbei das Telefon klingelt.", parent.text)
        main.onBackPressed()
        TestSupport.waitFor("the processing under the link's thread") { main.screen() is ProcessingFragment }

        main.waitView<RecyclerView>(R.id.processingMainCommentsRecyclerView).rowWith("Wenn nebenbei das Telefon klingelt.").performClick()
        TestSupport.waitFor("the thread") { main.screen() is ProcessingCommentThreadFragment }
        assertEquals("Antworten", main.findViewById<TextView>(R.id.customTitleText).text)
        val replies = main.waitView<RecyclerView>(R.id.processingThreadRecyclerView)
        assertEquals("#1", replies.rowWith("Geht mir genauso, ich stelle es jetzt stumm.").findViewById<TextView>(R.id.comment_item_answerIndex).text)

        post(main, "Danke für den Tipp!")
        replies.rowWith("Danke für den Tipp!")
        assertEquals("com-1", onServer("pro-1").first { it.comment == "Danke für den Tipp!" }.parent)

        toggleFollow(main, "Folgen") { onServer("pro-1").first { it.uuid == "com-1" }.following }
        report(replies.rowWith("Geht mir genauso, ich stelle es jetzt stumm."), 0, "pro-1", "com-2")
        assertFalse(onServer("pro-1").first { it.uuid == "com-1" }.reported)
    }
}
