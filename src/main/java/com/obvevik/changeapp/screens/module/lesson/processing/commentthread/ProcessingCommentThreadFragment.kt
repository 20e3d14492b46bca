/*
 * Shows one comment thread of a lesson's processing discussion: the parent comment at the top, its
 * replies in a list below, a text box for replying, and a follow toggle. The fragment reads the
 * lesson and parent ids from its arguments in onCreate, inflates and wires the views in
 * onCreateView, and gets the ProcessingViewModel in onViewCreated. Both the header and the reply
 * list observe the same getComments() LiveData and pick out their own rows by parentId. Sending,
 * reporting, following and pull-to-refresh are passed to the view model, and its loading and error
 * flags switch which views are visible.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.commentthread

import android.app.AlertDialog
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.ViewHelper
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ProcessingCommentThreadFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    ProcessingCommentThreadAdapter.CommentClickListener {

    /**
     * Load data when pulled to refresh
     */
    override fun onRefresh() {
        // Pull-to-refresh asks the view model again with the same lesson id, and the existing
        // observers redraw the screen from whatever getComments() then emits.
        vm.getProcessing(lessonId)
    }

    override fun getToolbarTitle(): Int? {
        return R.string.button_answer
    }

    /**
     * Root of the inflated layout; later lookups by id, the keyboard listener and setupUI all go
     * through it.
     */
    private lateinit var v: View

    /**
     * Assigned only in onViewCreated, so anything that touches it must run after the view exists.
     */
    private lateinit var vm: ProcessingViewModel
    private lateinit var lessonId: String
    /**
     * Uuid of the comment this thread shows; it selects both the header comment (uuid == parentId)
     * and its replies (parent == parentId).
     */
    private lateinit var parentId: String
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var commentsAdapter: ProcessingCommentThreadAdapter
    lateinit var scrollView: NestedScrollView
    private lateinit var profileImageView: CircleImageView
    lateinit var textInputView: EditText
    private lateinit var processingMainSendMessageButton: Button
    private lateinit var commentText: TextView
    private lateinit var createdAtText: TextView
    private lateinit var userImage: ImageView
    private lateinit var userName: TextView
    private lateinit var followBtn: ViewGroup
    private lateinit var followIc: ImageView
    private lateinit var followText: TextView

    /**
     * Local follow state for the parent comment. It is reset from each comments emission and
     * flipped immediately on tap, before the view model call is made.
     */
    private var following: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The `!!` makes both LESSON_ID and PARENT_ID required: if either is missing from the
            // arguments bundle, a NullPointerException is thrown here.
            lessonId = it.getString("LESSON_ID")!!
            parentId = it.getString("PARENT_ID")!!
        }
    }

    /**
     * Hide keyboard when clicking outside of it
     */
    private fun setupUI(view: View) {
        // Every view except an EditText gets a touch listener that hides the keyboard; returning
        // false leaves the touch unconsumed, so clicks and scrolling still work.
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                if (activity != null && v != null) {
                    ViewHelper.hideSoftKeyboard(activity!!)
                }
                false
            }
        }

        // Walks the whole view tree recursively, so touches on nested children also hide the
        // keyboard.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.fragment_processing_comment_thread, container, false)
        scrollView = v.findViewById(R.id.scrollView)
        commentText = v.findViewById(R.id.comment_item_commentText)
        createdAtText = v.findViewById(R.id.comment_item_createdDate)
        userImage = v.findViewById(R.id.comment_item_profileImage)
        userName = v.findViewById(R.id.comment_item_userName)

        commentsRecyclerView = v.findViewById(R.id.processingThreadRecyclerView)
        // The list sits inside a NestedScrollView, so the outer view does the scrolling and the
        // RecyclerView does not scroll on its own.
        commentsRecyclerView.isNestedScrollingEnabled = false
        profileImageView = v.findViewById(R.id.processingMainMeProfileImage)
        textInputView = v.findViewById(R.id.processingMainTextInput)

        processingMainSendMessageButton = v.findViewById(R.id.processingMainSendMessageButton)

        followBtn = v.findViewById(R.id.btnFollow)
        followIc = v.findViewById(R.id.icFollow)
        followText = v.findViewById(R.id.textFollow)

        processingMainSendMessageButton.setOnClickListener {
            // This local shadows the commentText header field and holds only the typed reply.
            val commentText = textInputView.text.toString()

            // Empty input shows a toast and posts nothing. Any non-empty text is posted as a reply
            // to parentId, and the box is cleared as soon as postComment is called, without
            // waiting for a result.
            if (commentText.isNotEmpty()) {
                this.vm.postComment(commentText, parentId)
                textInputView.text.clear()

                val lesson = LessonsRepository.getOneById(lessonId)
                // If the lesson is not found, the tracking event is sent with an empty title.
                val lessonTitle = lesson?.title.orEmpty()

                ChappTracker.trackNewAnswerExchangeQuestion(lessonTitle)
            } else {
                Toast.makeText(
                    activity!!,
                    "Bitte gib eine Nachricht ein und versuche es erneut!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                v.getWindowVisibleDisplayFrame(rect)
                // The height difference is the part of the root view not covered by the visible
                // frame. For example, a 2000 px root with a visible frame from 0 to 1200 gives
                // 800, which is above 500, so the bottom navigation is hidden.
                val heightDiff = v.rootView.height - (rect.bottom - rect.top)
                if (heightDiff > 500) { // if more than 500 pixels, it's probably the keyboard
                    (activity as? MainActivity)?.bottomNavigation?.visibility = View.GONE

                    // Posting delays the scroll and focus until after the current layout pass, so
                    // they act on the resized layout.
                    scrollView.post {
                        scrollView.fullScroll(NestedScrollView.FOCUS_UP)
                        textInputView.requestFocus()
                    }
                } else {
                    (activity as? MainActivity)?.bottomNavigation?.visibility = View.VISIBLE
                }
            }
        }
        // The listener fires on every global layout of this view tree, so the bottom navigation is
        // shown again whenever the difference falls to 500 or less.
        v.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)

        loadProfileImage()
        // Runs once here; it runs again on each loading change to reach views that were added or
        // shown since.
        setupUI(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        vm = ViewModelProviders.of(this).get(ProcessingViewModel::class.java)


        // All three calls need vm, which is why they come after it is assigned above.
        populateHeader()
        prepareComments()
        observeVm()
    }

    private fun loadProfileImage() {
        val cUser = ChAppManager.currentUser
        cUser?.let {
            // An image string of five characters or fewer is skipped, and the view keeps whatever
            // the layout gives it.
            if (it.image != null && it.image!!.length > 5) {
                ImageHelper.loadImage(
                    context!!, it.image, profileImageView, context!!.let {ctx -> ContextCompat.getDrawable(ctx, R.drawable.avatar_placeholder)} )
            }
        }
    }

    private fun observeVm() {
        // The empty observer is there only to keep this LiveData active; the screen's data reaches
        // the UI through getComments().
        vm.getProcessing(lessonId).observe(viewLifecycleOwner, { })

        vm.isLoading().observe(viewLifecycleOwner, {
            // A null loading value counts as loading and hides the list. Because the error
            // observer also sets the list's visibility, whichever flag emits last decides it.
            if (it == true || it == null) {
                v.findViewById<RecyclerView>(R.id.processingThreadRecyclerView).visibility = View.GONE
            } else if (it == false) {
                v.findViewById<RecyclerView>(R.id.processingThreadRecyclerView).visibility = View.VISIBLE
            }

            setupUI(v)
        })

        vm.isError().observe(viewLifecycleOwner, {
            // A null error value counts as no error.
            if (it == false || it == null) {
                v.findViewById<RecyclerView>(R.id.processingThreadRecyclerView).visibility = View.VISIBLE
                v.findViewById<ConstraintLayout>(R.id.error_info_frame).visibility = View.GONE
            } else if (it == true) {
                v.findViewById<RecyclerView>(R.id.processingThreadRecyclerView).visibility = View.GONE
                v.findViewById<ConstraintLayout>(R.id.error_info_frame).visibility = View.VISIBLE
            }
        })
    }

    // add data to header-comment from cProcessing
    private fun populateHeader() {
        // Scans each emitted list for the comment whose uuid is parentId. The header is filled
        // only when that comment has a contact, so a contact-less parent leaves the header as it
        // was.
        vm.getComments().observe(viewLifecycleOwner, { cProcessingComments ->
            cProcessingComments?.forEach {
                if (it.uuid == parentId) {
                    val userInfoGroup = v.findViewById<Group>(R.id.userInfo)
                    val userProgress = v.findViewById<ProgressBar>(R.id.progressBar)
                    val userRank = v.findViewById<TextView>(R.id.rankTitle)
                    val commentNr = v.findViewById<TextView>(R.id.nrOfComments)
                    // The `!!` requires a logged-in user while the header is built.
                    val currentUser = ChAppManager.currentUser!!

                    val contactId = it.contact?.uuid

                    // when the comment has a contact -> look it up in the contact-table as 'contractContact'
                    if (contactId != null) {
                        var contractContact: ContractContact? = ContactsRepository.getOneById(it.contact!!.uuid)

                        // if the contact is the current user, build the contact from the current user's data
                        if (currentUser.id == contactId) {
                            contractContact = ContractContact(
                                currentUser.id,
                                currentUser.lastName,
                                currentUser.firstName,
                                currentUser.emailAddress,
                                currentUser.pseudonym,
                                currentUser.anonymous,
                                "",
                                currentUser.achievementPoints,
                                currentUser.numberOfComments,
                                currentUser.image,
                                false
                            )
                        }

                        commentText.text = it.comment
                        val userNameString =
                            if (contractContact != null && contractContact.anonymous) contractContact.pseudonym else "${contractContact?.firstName} ${contractContact?.lastName}"
                        userName.text = userNameString

                        if (it.createdAt != null) {
                            val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                            calendar.time = it.createdAt

                            // The month name always uses German, while the day and time use the
                            // device's default time zone. For example, the 5th at 9:07 becomes "5.
                            // <month> | 09:07 Uhr" because of the %02d padding.
                            val month_name =
                                calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.GERMANY)
                            val day = calendar.get(Calendar.DAY_OF_MONTH).toString()
                            val hour: Int = calendar.get(Calendar.HOUR_OF_DAY)
                            val minute: Int = calendar.get(Calendar.MINUTE)

                            val time = String.format("%02d:%02d", hour, minute)
                            createdAtText.text = "$day. $month_name | $time Uhr"
                        }

                        // set user image
                        if (contractContact != null) {
                            // A real photo is loaded only for non-anonymous contacts whose image
                            // string is longer than five characters. Otherwise any pending Glide
                            // load is cleared first, so a late result cannot overwrite the
                            // placeholder.
                            if (contractContact.image != null && contractContact.image!!.length > 5 && !contractContact.anonymous) {

                                ImageHelper.loadImage(
                                    context!!,
                                    contractContact.image,
                                    userImage,
                                    context!!.let {ctx -> ContextCompat.getDrawable(ctx, R.drawable.avatar_placeholder)}
                                )
                            } else {
                                Glide.with(context!!).clear(userImage)
                                userImage.setImageDrawable(context!!.resources.getDrawable(R.drawable.avatar_placeholder))
                            }
                            // The rank, progress and comment-count group is hidden for anonymous
                            // authors, but the values below are still set.
                            if (contractContact.anonymous) {
                                userInfoGroup.visibility = View.GONE
                            } else {
                                userInfoGroup.visibility = View.VISIBLE
                            }
                            val progress = AchievementPointsCalculator.convert(contractContact.achievementPoints)
                            // The percentage is converted with toInt, so a fractional value such
                            // as 42.9 would show as 42.
                            userProgress.progress = progress.percentage.toInt()
                            userRank.text = progress.rank
                            commentNr.text = "${contractContact.numberOfComments} Beiträge"
                        } else {
                            // With no contact record at all, only the avatar is reset; the name,
                            // rank and count views keep their earlier contents.
                            Glide.with(this).clear(userImage)
                            userImage.setImageDrawable(resources.getDrawable(R.drawable.avatar_placeholder))
                        }
                    }
                }
            }
        })
    }

    override fun onClick(contact: ContractContact?, index: Int) {
        val contractContactString = "@${contact?.firstName} ${contact?.lastName}"
        textInputView.clearComposingText()
        textInputView.setText(
            Editable.Factory().newEditable(
                "$contractContactString #$index: "
            )
        )

    }

    override fun onReport(uuid: String, callback: (result: Boolean) -> Unit) {
        // Starts at 4 because row 0 is preselected and 4 - 0 = 4; keep these in step if the list
        // or the mapping changes.
        var selectedItem = 4

        val items: Array<CharSequence> = arrayOf(
            getString(R.string.report_comment_reason_insulting),
            getString(R.string.report_comment_reason_racism),
            getString(R.string.report_comment_reason_sexism),
            getString(R.string.report_comment_reason_other)
        )

        val title = "${getString(R.string.report_comment_title)}\n${getString(R.string.report_comment_reason)}"

        // The reason code is items.size - i, so the rows map 0→4, 1→3, 2→2 and 3→1. For example,
        // choosing the last row sends 1.
        AlertDialog.Builder(context).setTitle(title)
            .setSingleChoiceItems(items, 0) { dialog, i ->
                selectedItem = items.size - i
            }
            .setPositiveButton(R.string.send) { dialog, i ->
                this.vm.reportComment(uuid, selectedItem) { result ->
                    dialog.dismiss()
                    // The dialog closes and the adapter's callback runs only when reportComment
                    // reports back. If it never calls back, the dialog stays open.
                    callback(result)
                }
            }.show()

    }


    private fun prepareComments() {
        // The adapter starts empty and is filled by the getComments() observer below.
        commentsAdapter = ProcessingCommentThreadAdapter(context!!, arrayListOf())
        // Registers this fragment so reply taps reach onClick and report actions reach onReport.
        commentsAdapter.setClickListener(this)

        commentsRecyclerView.adapter = commentsAdapter

        commentsRecyclerView.setHasFixedSize(true)
        commentsRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayoutManager.VERTICAL
            )
        )

        commentsRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        commentsRecyclerView.setHasFixedSize(true)

         vm.getComments().observe(viewLifecycleOwner, { cProcessingComments ->
            cProcessingComments?.let {
                // Replies are the comments whose parent is parentId, ordered by createdAt
                // ascending so the oldest reply comes first.
                val threadComments =
                    cProcessingComments.filter { c: InterfaceProcessingComment ->
                        c.parent == parentId
                    }.sortedBy { comment -> comment.createdAt  }

                commentsAdapter.addItems(threadComments)
                // A missing parent comment or a null following value both count as not following.
                following = cProcessingComments.firstOrNull { it.uuid == parentId }?.following == true
                // Redrawn after every emission, so the button follows the server state after each
                // refresh.
                setupFollowButton(parentId)

            }
        })
    }

    /**
     * Draws the follow button from the current flag: the label, the bell icon and the text colour
     * all switch together.
     */
    private fun setupFollowButton(commentUuid: String) {
        val followText = if (following) R.string.follow_active else R.string.follow_inactive
        val spannedText = SpannableString(getString(followText))
        // Underlines the full label, from 0 to its length.
        spannedText.setSpan(UnderlineSpan(), 0, spannedText.length, 0)
        this.followText.text = spannedText

        val followDrawable = if (following) R.drawable.ic_bell_active else R.drawable.ic_bell_inactive
        followIc.setImageResource(followDrawable)

        // Each redraw replaces the previous click listener. A tap flips the flag and redraws
        // first, so the UI changes even before the follow or unfollow request completes.
        followBtn.setOnClickListener {
            following = !following
            setupFollowButton(commentUuid)

            if (following) {
                vm.followComment(commentUuid = commentUuid)
            } else {
                vm.unfollowComment(commentUuid = commentUuid)
            }
        }


        // The colour is skipped when the fragment has no context, and the label then keeps its
        // previous colour.
        context?.let {
            val textColor = if (following) R.color.defaultGrey else R.color.followInactiveBlue

            this.followText.setTextColor(ContextCompat.getColor(it, textColor))
        }

    }

}
