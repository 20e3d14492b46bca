/*
 * Tests a lesson's processing screen, with its question, its comments, following and reporting,
 * and the thread of replies under a comment, opened from a row or from a deep link. Most checks go
 * two ways: they read what the screen binds, then read the server's copy through the API client to
 * confirm the action reached it. The private helpers wrap one user action each. post types and
 * sends a text, report goes through the reason dialog, and toggleFollow flips the follow button
 * and waits for the server; each one waits on a condition instead of assuming timing. The last
 * test binds the two comment adapters directly, with no server, to check that a recycled row drops
 * the previous comment's author and report state. navigationStaysHidden checks that no keyboard
 * listener left by a closed screen brings the bottom navigation back.
 */
package com.obvevik.changeapp

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.converter.ApiProcessingCommentConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingCommentsAdapter
import com.obvevik.changeapp.screens.module.lesson.processing.commentthread.ProcessingCommentThreadAdapter
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractProcessingComment
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeFragment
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
import java.util.Date

/** Whether a layout pass leaves the bottom navigation hidden: no keyboard listener of a screen left behind shows it. */
internal fun MainActivity.navigationStaysHidden(): Boolean {
    // Hiding the navigation first means that the check below can only fail if a global-layout
    // listener makes it visible again.
    bottomNavigation.visibility = View.GONE
    // Dispatching directly runs every registered OnGlobalLayoutListener at once, standing in for
    // the layout pass a keyboard change would cause.
    window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
    return bottomNavigation.visibility == View.GONE
}

/** The processing question with its comments, and a comment's thread of replies. */
@RunWith(RobolectricTestRunner::class)
class ProcessingTest {
    @After fun close() = TestSupport.closeMain()

    /**
     * Reads the comments as the server holds them, independent of what any screen shows;
     * blockingFirst waits for the response.
     */
    private fun onServer(processing: String) = RetroClient.getInstance().getProcessingCommentsById(processing).blockingFirst()

    private fun RecyclerView.rowWith(text: String): View {
        // Only attached children are searched, so a row counts only once it is laid out. The
        // search runs again after the wait because the earlier result isn't kept.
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
        // The overlay on the row, not the report icon, receives the click that opens the reason
        // dialog.
        row.findViewById<View>(R.id.reportOverlay).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The item at index reason is chosen, and the positive button below confirms it. Without
        // that confirmation nothing would be sent.
        shadowOf(dialog).clickOnItem(reason)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls until the server marks that comment as reported; first throws if no comment has
        // that uuid.
        TestSupport.waitFor("the report of $comment") { onServer(processing).first { it.uuid == comment }.reported }
    }

    private fun toggleFollow(main: MainActivity, now: String, following: () -> Boolean) {
        // Waiting for the label to read now makes the click start from a known state, so the
        // assertion after it proves that the label changed.
        val label = main.waitView<TextView>(R.id.textFollow, "the follow label") { it.text.toString() == now }
        val before = following()
        main.findViewById<View>(R.id.btnFollow).performClick()
        // The label is checked right after the click, before the server answers, so it has to
        // change on the client at once.
        assertTrue(label.text.toString() != now)
        // Comparing with the value read before the click lets the same helper check both following
        // and unfollowing.
        TestSupport.waitFor("the follow change on the server") { following() != before }
    }

    @Test fun processingShowsItsQuestionAndTakesCommentsFollowAndReports() {
        val main = mainWithLessons()
        main.loadFragment(ProcessingFragment.newInstance("les-1"))
        val list = main.waitView<RecyclerView>(R.id.processingMainCommentsRecyclerView)
        assertEquals("Zuhören im Alltag", main.waitView<TextView>(R.id.processingMainTitle, "the title") { it.text.isNotEmpty() }.text)
        // The expected count comes from the server. For example, two comments whose parent is
        // com-1 make the row read "(2)".
        val replies = onServer("pro-1").count { it.parent == "com-1" }
        assertEquals("($replies)", list.rowWith("Wenn nebenbei das Telefon klingelt.").findViewById<TextView>(R.id.comment_item_answerCount).text)
        assertEquals("Kaffeefan", list.rowWith("In langen Meetings am Nachmittag.").findViewById<TextView>(R.id.comment_item_userName).text)

        val before = onServer("pro-1").size
        // An empty message is refused on the client with a toast. The size check after the second
        // post, which expects one more and no more, confirms that the empty one sent nothing.
        post(main, "")
        assertEquals("Bitte gib eine Nachricht ein und versuche es erneut!", ShadowToast.getTextOfLatestToast())
        post(main, "Ich lege das Telefon weg.")
        assertEquals("Lea Test", list.rowWith("Ich lege das Telefon weg.").findViewById<TextView>(R.id.comment_item_userName).text)
        assertEquals(before + 1, onServer("pro-1").size)

        // execute is a synchronous call, so each use of following fetches the processing again and
        // never returns a cached value.
        val following = { RetroClient.getInstance().getProcessingById("pro-1").execute().body()!!.following }
        toggleFollow(main, "Du folgst", following)
        // The second toggle undoes the first, so the account leaves this test following the
        // processing as it entered it.
        toggleFollow(main, "Folgen", following)

        // The reason index 3 is chosen in the dialog, and com-3 is the server's uuid for the
        // comment with that text.
        report(list.rowWith("In langen Meetings am Nachmittag."), 3, "pro-1", "com-3")
        // a new comment on top binds each row to the comment below its former one
        post(main, "Und in Telefonkonferenzen.")
        list.rowWith("Und in Telefonkonferenzen.")
        // In every row the report icon and its overlay must share one visibility, so no row keeps
        // the overlay state of the comment it showed before.
        for (row in TestSupport.rows(list)) assertEquals(row.findViewById<View>(R.id.comment_item_report).visibility, row.findViewById<View>(R.id.reportOverlay).visibility)
    }

    @Test fun failedLoadShowsTheErrorFrame() {
        val main = mainWithLessons()
        // An invalid bearer token makes the load fail. signIn runs in finally so the token is
        // replaced even when the wait for the error frame fails.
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
        // The link names a lesson, a processing and a comment. Pausing and resuming the activity
        // then lets it handle the stored link.
        ChApp.DEEPLINKDATA = Uri.parse("chapp://comment/les-1/pro-1/com-1")
        TestSupport.main!!.pause().resume()
        TestSupport.waitFor("the thread from the link") { main.screen() is ProcessingCommentThreadFragment }
        val parent = main.waitView<TextView>(R.id.comment_item_commentText, "the link's comment") { it.text.isNotEmpty() }
        assertEquals("Wenn nebenbei das Telefon klingelt.", parent.text)
        // Going back from the linked thread must land on the processing, so the link opened the
        // thread on top of it.
        main.onBackPressed()
        TestSupport.waitFor("the processing under the link's thread") { main.screen() is ProcessingFragment }

        main.waitView<RecyclerView>(R.id.processingMainCommentsRecyclerView).rowWith("Wenn nebenbei das Telefon klingelt.").performClick()
        TestSupport.waitFor("the thread") { main.screen() is ProcessingCommentThreadFragment }
        assertEquals("Antworten", main.findViewById<TextView>(R.id.customTitleText).text)
        val replies = main.waitView<RecyclerView>(R.id.processingThreadRecyclerView)
        // Replies are numbered from "#1" for the first one.
        assertEquals("#1", replies.rowWith("Geht mir genauso, ich stelle es jetzt stumm.").findViewById<TextView>(R.id.comment_item_answerIndex).text)

        post(main, "Danke für den Tipp!")
        replies.rowWith("Danke für den Tipp!")
        // The reply is stored on the server with the thread's comment as its parent.
        assertEquals("com-1", onServer("pro-1").first { it.comment == "Danke für den Tipp!" }.parent)

        // Inside a thread, the follow button changes the parent comment's following flag, and that
        // flag is the one read here.
        toggleFollow(main, "Folgen") { onServer("pro-1").first { it.uuid == "com-1" }.following }
        report(replies.rowWith("Geht mir genauso, ich stelle es jetzt stumm."), 0, "pro-1", "com-2")
        // Reporting a reply must leave the parent comment unreported.
        assertFalse(onServer("pro-1").first { it.uuid == "com-1" }.reported)

        main.loadFragment(ChallengeFragment.newInstance("les-1"))
        TestSupport.waitFor("the challenges") { main.screen() is ChallengeFragment }
        // After the thread and the processing are left for the challenges, no keyboard listener of
        // theirs may show the navigation again.
        assertTrue(main.navigationStaysHidden())
    }

    @Test fun rowsBoundAgainShowNoFormerAuthorOrReport() {
        val main = mainWithLessons()
        // known is a real comment converted from the server's data, with a sender. none has no
        // sender, so rebinding from known to none shows whether the old author is left behind.
        val known = ApiProcessingCommentConverter().convert(onServer("pro-1").first { it.uuid == "com-3" })
        val none = ContractProcessingComment("com-0", null, "Ohne Absender", false, false, Date(), false, "", false)
        val list = ProcessingCommentsAdapter(main, arrayListOf(known to 0, none to 0))
        val thread = ProcessingCommentThreadAdapter(main, arrayListOf(known, none))
        thread.setClickListener(object : ProcessingCommentThreadAdapter.CommentClickListener {
            override fun onClick(contact: ContractContact?, index: Int) {}
            // Confirming with true at once makes a report hide the row immediately, with no server
            // involved.
            override fun onReport(uuid: String, onReported: (hidden: Boolean) -> Unit) = onReported(true)
        })
        // A single holder is created and bound to position 0, so the steps below can rebind it the
        // way recycling does.
        val reply = thread.onCreateViewHolder(FrameLayout(main), 0).also { thread.onBindViewHolder(it, 0) }
        // The report is made while the holder shows known; the rebind to none on the next line
        // must then reset it.
        reply.reportOverlay.performClick()
        thread.onBindViewHolder(reply, 1)
        // The same holder is bound to position 0 and then to 1, as a recycled row would be.
        val row = list.onCreateViewHolder(FrameLayout(main), 0).also { list.onBindViewHolder(it, 0); list.onBindViewHolder(it, 1) }
        for (v in listOf(row.itemView, reply.itemView)) {
            assertEquals("Ohne Absender", v.findViewById<TextView>(R.id.comment_item_commentText).text)
            assertEquals("", v.findViewById<TextView>(R.id.comment_item_userName).text.toString())
        }
        // A row showing a comment that was never reported must offer reporting again.
        assertEquals(View.VISIBLE, reply.reportOverlay.visibility)
    }
}
