/*
 * Shows a lesson's processing screen: HTML content in a WebView, a list of top-level comments with
 * reply counts, a comment input, a follow bell and a button on to the challenge. The lesson id
 * comes from the "LESSON_ID" argument or, for deep links, from the first entry of "ARG_DL".
 * onCreateView binds the views and their listeners, then onViewCreated creates the view model and
 * subscribes to its LiveData, so every view field is bound before an observer can touch it. A
 * three-entry deep link builds no view at all and opens the comment thread named by its third
 * entry.
 */
package com.obvevik.changeapp.screens.module.lesson.processing

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceProcessingComment
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.ViewHelper
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeFragment
import com.obvevik.changeapp.screens.module.lesson.processing.commentthread.ProcessingCommentThreadFragment

import de.hdodenhof.circleimageview.CircleImageView

class ProcessingFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    ProcessingCommentsAdapter.ItemClickListener
{

    // Set in onCreate from "LESSON_ID" or in onCreateView from a deep link; reading it before
    // either has run throws UninitializedPropertyAccessException.
    private lateinit var lessonId: String

    // Stays empty until the processing arrives, then holds the repository's lesson title, which is
    // shown in customTitle and passed as the label to the analytics calls.
    private var lessonTitle = ""

    private lateinit var customTitle: TextView

    private lateinit var scrollView: NestedScrollView
    private lateinit var titleView: TextView
    private lateinit var htmlContentView: WebView

    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    private lateinit var profileImageView: CircleImageView

    private lateinit var textInputView: EditText
    private lateinit var nextButton: Button
    private lateinit var processingMainSendMessageButton: Button

    private lateinit var followBtn: ViewGroup
    private lateinit var followIc: ImageView
    private lateinit var followText: TextView

    // Starts from the server's value in each processing update and is flipped locally by the
    // follow button before the view model is told.
    private var following = false

    private lateinit var commentsAdapter: ProcessingCommentsAdapter

    lateinit var v: View
    lateinit var vm: ProcessingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the key is absent, lessonId stays uninitialized here and must come from the deep-link
        // branch of onCreateView.
        if (arguments != null && arguments!!.containsKey("LESSON_ID")) {
            lessonId = arguments?.getString("LESSON_ID") ?: ""
        }
    }

    // Walks the view tree recursively and gives every view except an EditText a touch listener
    // that hides the soft keyboard. Because setOnTouchListener replaces a view's earlier listener,
    // this overrides any touch listener set on those views before. It is re-run on each
    // loading-state change so views added later also get the listener.
    private fun setupUI(view: View) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object: View.OnTouchListener{
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    if (activity != null && view != null) {
                        ViewHelper.hideSoftKeyboard(activity!!)
                    }
                    // Returning false leaves the event unconsumed, so clicks and scrolls still
                    // reach the view's normal handling.
                    return false
                }
            })
        }

        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    companion object {
        /**
         * Creates the fragment with only "LESSON_ID" set, the case that onCreate reads.
         */
        fun newInstance(lessonId: String): ProcessingFragment {
            val fragment = ProcessingFragment()
            val args = Bundle()
            args.putString("LESSON_ID", lessonId)

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Load fragment from deeplink dynamic.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With ARG_DL = ["abc", x, "c1"], lessonId becomes "abc", the arguments are replaced by a
        // bundle holding only LESSON_ID, and the thread for "c1" opens. Since null is returned,
        // Android skips onViewCreated, so no view model or observers are created. With one or two
        // entries, only lessonId is taken and the normal screen is built.
        if (arguments != null) {
            val dl_arguments = arguments?.getStringArrayList("ARG_DL")

            if (dl_arguments != null) {
                if (dl_arguments!!.size > 0) {
                    lessonId = dl_arguments!![0]
                }

                if (dl_arguments?.size == 3) {
                    val args = Bundle()
                    args.putString("LESSON_ID", lessonId)
                    setArguments(args)

                    onClick(dl_arguments!![2])

                    return null
                }
            }
        }

        v = inflater.inflate(R.layout.fragment_processing_main, container, false)

        customTitle = v.findViewById(R.id.customTitleText)
        scrollView = v.findViewById(R.id.scrollView)
        titleView = v.findViewById(R.id.processingMainTitle)
        htmlContentView = v.findViewById<WebView>(R.id.processingMainHtmlContent).apply {
            setBackgroundColor(Color.TRANSPARENT)

            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = false

            // Each pre-draw pass is cancelled while the WebView still measures zero height. Once
            // it has a height, the listener removes itself, though that pass is still cancelled
            // because it also returns false.
            viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener{
                override fun onPreDraw(): Boolean {
                    if(measuredHeight != 0) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return false
                }
            })

        }
        commentsRecyclerView = v.findViewById<RecyclerView>(R.id.processingMainCommentsRecyclerView).apply {
            // Lets the list scroll as part of the NestedScrollView instead of on its own.
            isNestedScrollingEnabled = false
        }
        progressBar = v.findViewById(R.id.progressBarComments)
        profileImageView = v.findViewById(R.id.processingMainMeProfileImage)
        textInputView = v.findViewById(R.id.processingMainTextInput)
        nextButton = v.findViewById(R.id.processingMainNextButton)
        processingMainSendMessageButton = v.findViewById(R.id.processingMainSendMessageButton)
        followBtn = v.findViewById(R.id.btnFollow)
        followIc = v.findViewById(R.id.icFollow)
        followText = v.findViewById(R.id.textFollow)

        // The safe cast means nothing happens if the host is not MainActivity.
        nextButton.setOnClickListener {
            (activity as? MainActivity)?.loadFragment(
                ChallengeFragment.newInstance(lessonId)
            )
        }

        processingMainSendMessageButton.setOnClickListener {
            val message = textInputView.text.toString()

            // Only an empty string is rejected; a message made only of spaces is posted.
            if (!(message.length > 0)) {
                Toast.makeText(
                    activity!!,
                    "Bitte gib eine Nachricht ein und versuche es erneut!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // vm is only set in onViewCreated; it is ready by the time a user can tap.
                vm.postComment(message)
                textInputView.text.clear()

                ChappTracker.trackNewCommentExchangeQuestion(lessonTitle)
            }
        }

        keyboardListener = object:
            ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val r = Rect()
                v.getWindowVisibleDisplayFrame(r)
                // Root height minus the visible frame height is taken as the keyboard height. For
                // example, a 2000 px root with a 1200 px visible frame gives 800, which is over
                // 500, so the bottom navigation is hidden.
                val heightDiff = v.getRootView().getHeight() - (r.bottom - r.top)

                // hide bottom navigation when keyboard is shown
                if (heightDiff > 500) { // if more than 500 pixels, its probably a keyboard...
                    (activity as? MainActivity)?.bottomNavigation?.visibility = View.GONE

                    // Posting defers the scroll until the pending layout is done, then scrolls to
                    // the top and puts focus back on the input.
                    scrollView.post(object : Runnable {
                        override fun run() {
                            // scroll to top of scroll view
                            scrollView.fullScroll(NestedScrollView.FOCUS_UP)

                            // set focus back to edittext
                            textInputView.requestFocus()
                        }
                    })
                } else {
                    (activity as? MainActivity)?.bottomNavigation?.visibility = View.VISIBLE
                }
            }
        }
        v.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)

        loadProfileImage()
        setupUI(v)

        return v
    }

    // Called by the comments adapter for a row; opens the thread for that parent comment. The hard
    // cast throws if the host is not MainActivity.
    override fun onClick(parentId: String) {
        val act = activity as MainActivity

        val args = Bundle()
        args.putString("LESSON_ID", lessonId)
        args.putString("PARENT_ID", parentId)

        val fragment = ProcessingCommentThreadFragment()
        fragment.arguments = args

        act.loadFragment(fragment)
    }

    // Shows the four report reasons as a single-choice list and, on Send, passes the chosen code
    // to vm.reportComment. Its result dismisses the dialog and is forwarded to the adapter's
    // callback.
    override fun onReport(uuid: String, callback: (success: Boolean) -> Unit) {

        val reportReasons = arrayOf<CharSequence>(getString(R.string.report_comment_reason_insulting), getString(
            R.string.report_comment_reason_racism), getString(
            R.string.report_comment_reason_sexism), getString(
            R.string.report_comment_reason_other
        ))

        // 4 is the code for list index 0, which is preselected, so sending without a tap reports
        // the first reason.
        var selection = 4

        val alertTitle = "${getString(R.string.report_comment_title)}\n${getString(R.string.report_comment_reason)}"

        AlertDialog.Builder(context)
            .setTitle(alertTitle)
            .setSingleChoiceItems(reportReasons, 0, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    // Maps index to code in reverse: 0→4 (insulting), 1→3 (racism), 2→2 (sexism),
                    // 3→1 (other).
                    selection = 4 - i
                }
            })
            .setPositiveButton(R.string.send, object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    vm.reportComment(uuid, selection, { success ->
                        p0?.dismiss()
                        callback(success)
                    })
                }
            }).show()
    }

    override fun onRefresh() {
        // Asks the view model for the same lesson's processing again; the returned LiveData is not
        // observed here.
        vm.getProcessing(lessonId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, so it is kept across configuration changes while the fragment
        // lives.
        vm = ViewModelProviders.of(this).get(ProcessingViewModel::class.java)

        prepareComments()
        observeVm()

    }

    // Does nothing when no user is signed in; otherwise loads the user's image with the avatar
    // placeholder.
    private fun loadProfileImage() {
        val user = ChAppManager.currentUser

        user?.let {
            val placeholder = activity!!.resources.getDrawable(R.drawable.avatar_placeholder)

            ImageHelper.loadImage(activity!!, it.image, profileImageView, placeholder )

        }
    }

    private fun observeVm() {

        // The header title comes from LessonsRepository, while titleView and the HTML come from
        // the processing itself. The follow button is rebuilt from the server's following flag on
        // each update.
        vm.getProcessing(lessonId).observe(viewLifecycleOwner, Observer { processing ->

            processing?.let {

                val lesson = LessonsRepository.getOneById(lessonId)

                lessonTitle = lesson?.title ?: ""
                customTitle.text = lessonTitle

                titleView.text = it.title
                htmlContentView.loadDataWithBaseURL(null, it.htmlContent, "text/html", "UTF-8", null)
                htmlContentView.setBackgroundColor(Color.TRANSPARENT)

                this.following = it.following

                setupFollowButton(it.uuid)
            }
        })

        vm.isLoading().observe(viewLifecycleOwner, Observer {
            // A null loading value is treated as still loading.
            if(it == true || it == null) {
                progressBar.visibility = View.VISIBLE
            } else if (it == false) {
                progressBar.visibility = View.GONE
            }

            // Set up touch listener for non-text box views to hide keyboard.
            setupUI(v)
        })

        vm.isError().observe(viewLifecycleOwner, Observer {
            // A null error value counts as no error; both branches hide the spinner, and only true
            // shows the error frame.
            if(it == false || it == null) {
                progressBar.visibility = View.GONE
                val errorInfoLayout = v.findViewById<ConstraintLayout>(R.id.error_info_frame)
                errorInfoLayout.visibility = View.GONE
            } else if (it == true) {
                progressBar.visibility = View.GONE
                val errorInfoLayout = v.findViewById<ConstraintLayout>(R.id.error_info_frame)
                errorInfoLayout.visibility = View.VISIBLE
            }
        })
    }

    // Redraws the bell's text, icon and colour from the following flag. It also installs a click
    // handler that flips the flag, redraws by calling itself, and then tells the view model to
    // follow or unfollow. Only following is tracked in analytics. Each call replaces the previous
    // click listener, so only one is active.
    private fun setupFollowButton(processingUuid: String) {
        val text = getString(if (following) R.string.follow_active else R.string.follow_inactive)
        val content = SpannableString(text)
        // The underline span covers the whole label.
        content.setSpan(UnderlineSpan(), 0, text.length, 0)
        followText.text = content

        followIc.setImageResource(if (following) R.drawable.ic_bell_active else R.drawable.ic_bell_inactive)

        this.followBtn.setOnClickListener {
            following = !following
            setupFollowButton(processingUuid)
            if (following) {
                vm.followComment(processingUuid)

                ChappTracker.trackFollowQuestionBell(lessonTitle)
            } else {
                vm.unfollowComment(processingUuid)
            }
        }

        // color
        context?.let {
            // Grey marks the active state and blue the inactive one.
            val color = if (following) R.color.defaultGrey else R.color.followInactiveBlue
            followText.setTextColor(ContextCompat.getColor(it, color))
        }
    }

    // Builds the list with an empty adapter, then fills it each time the view model emits
    // comments.
    private fun prepareComments() {

        val context = context!!



        // set up the RecyclerView
        commentsAdapter = ProcessingCommentsAdapter(context, arrayListOf<Pair<InterfaceProcessingComment, Int>>())
        commentsAdapter.setClickListener(this)

        commentsRecyclerView.adapter = commentsAdapter
        commentsRecyclerView.setHasFixedSize(true)
        commentsRecyclerView.addItemDecoration(DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        commentsRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Only top-level comments (empty parent) become rows, newest first, each paired with its
        // number of direct replies. For example, A and B with empty parents, plus C and D whose
        // parent is A's uuid, give [(A,2),(B,0)] when A is newer. Replies whose parent is not in
        // the list are not counted anywhere.
        vm.getComments().observe(viewLifecycleOwner, Observer { comments ->
            comments?.let {
                // group comments based on parent
                val parentComments = comments.filter { it.parent == "" }.sortedByDescending { it.createdAt }
                val commentsWithThreads = comments.filter { it.parent != "" }

                val childrenOfParent = commentsWithThreads.groupBy { it.parent }

                val parentCommentAmount = arrayListOf<Pair<InterfaceProcessingComment, Int>>()
                parentComments.forEach {
                    parentCommentAmount.add(Pair(it, childrenOfParent[it.uuid]?.size ?: 0))
                }

                commentsAdapter.addItems(parentCommentAmount)

                progressBar.visibility = View.GONE
            }
        })
    }

    // No toolbar title resource is supplied; the lesson title is written into customTitle by
    // observeVm.
    override fun getToolbarTitle(): Int? {
        return null
    }


}
