/*
 * Shows one challenge's HTML content with a list of notes, and a button that starts or completes
 * the challenge depending on its stored start date and completion flag. onCreate resolves the
 * challenge, its lesson id and the progress DAO from the argument id, so the view setup and click
 * handlers read fields that are already set. Notes go through NotesViewModel: the send button adds
 * to it, the adapter's delete callback calls into it, and its notes LiveData refills the adapter.
 * A global layout listener hides the activity's bottom navigation while the soft keyboard looks
 * open, and a tap on any view other than an EditText hides the keyboard.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.challenge

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.SwipeToDeleteCallback
import com.obvevik.changeapp.helper.ViewHelper
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.Achievement.AchievementFragment
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgressDao

import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class ChallengeDetailFragment : BaseFragment() {

    private lateinit var customTitle: TextView
    private lateinit var viewModel: NotesViewModel
    private lateinit var webView: WebView
    private lateinit var finishChallengeButton: Button
    private lateinit var disabledFinishChallengeButton: Button
    private lateinit var notesRv: RecyclerView
    private lateinit var sendButton: Button
    private lateinit var btnSort: ImageView

    private lateinit var editText: EditText
    private lateinit var avatar: ImageView

    /**
     * The adapter is built when the fragment is constructed, but its callback reads viewModel only
     * when it runs, and onCreateView assigns viewModel first.
     */
    private val notesAdapter: NotesAdapter = NotesAdapter {
        viewModel.deleteNote(it)
    }

    override fun getToolbarTitle(): Int? {
        return null
    }

    /**
     * Null when there are no arguments or ChallengeRepository has no match for the id. In that
     * case the title, HTML, ViewModel challenge and button setup are all skipped.
     */
    var challenge: ContractChallenge? = null
    private var challengeId: String = ""

    companion object {
        private const val ARG_PARAM1 = "CHALLENGE_ID"

        /**
         * The id goes into the arguments bundle so onCreate can read it back, including after the
         * fragment is recreated.
         */
        fun newInstance(challengeId: String) =
            ChallengeDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, challengeId)
                }
            }
    }

    private var lessonId = ""

    private var db: AppDatabase? = null
    private var dao: LessonProgressDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Falls back to an empty string when the key is missing, and that value is still
            // passed to both repository lookups.
            challengeId = it.getString(ARG_PARAM1, "")
            challenge = ChallengeRepository.getOneById(challengeId)
            // Empty when no lesson owns this challenge. The id is only used as an argument to
            // AchievementFragment.
            lessonId = LessonsRepository.getOneByChallengeId(challengeId)?.uuid ?: ""
            db = AppDatabase.getDatabase(ChApp.instance.applicationContext)
            dao = db!!.lessonProgressDao()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_challenge_detail, container, false)

        // Scoped to this fragment, so notes state is kept across view recreation while the
        // fragment lives.
        viewModel = ViewModelProviders.of(this).get(NotesViewModel::class.java)

        // The ViewModel gets the challenge before observeNotes subscribes to its notes at the end
        // of this method.
        challenge?.uuid?.let {
            viewModel.setChallenge(it)
        }

        rootView.apply {
            webView = findViewById<WebView>(R.id.challengeDetailsWebView).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }

            customTitle = findViewById(R.id.customTitleText)

            finishChallengeButton = findViewById(R.id.challengeDetailsFinishChallenge)

            disabledFinishChallengeButton = findViewById(R.id.disabledfinishChallengeButton)

            editText = findViewById(R.id.inputEditText)

            avatar = findViewById(R.id.inputAvatar)

            sendButton = findViewById(R.id.inputSend)

            notesRv = findViewById(R.id.notesRv)

            btnSort = findViewById(R.id.btnSort)

            challenge?.let { detail ->
                customTitle.text = detail.subheadline

                // The HTML is loaded as inline data with no base URL, as UTF-8 text/html.
                webView.loadDataWithBaseURL(null, detail.htmlContent, "text/html", "UTF-8", null)
            }
        }

        notesRv.adapter = notesAdapter
        notesRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        context?.let {
            ContextCompat.getDrawable(it, R.drawable.ic_delete_white_24dp)?.let {
                val swipeHandler = object : SwipeToDeleteCallback(it) {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        notesAdapter.removeAt(viewHolder.adapterPosition)
                    }
                }
                ItemTouchHelper(swipeHandler).attachToRecyclerView(notesRv)
            }
        }


        sendButton.setOnClickListener {
            val text = editText.text.toString()
            // Only empty input is ignored. Whitespace-only text is still saved as a note.
            if (text.isNotEmpty()) {
                viewModel.addNote(text, challenge?.title)
                editText.text.clear()
            }
        }

        btnSort.setOnClickListener {
            notesAdapter.sort()
        }

        // heightDiff is the root view height minus the visible frame height. For example, a 2000
        // px root with a visible frame from 0 to 1200 gives 800, which is over 500, so the
        // keyboard counts as open. A visible frame of 1950 px gives 50, so it counts as hidden.
        keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val heightDiff = rootView.rootView.height - (r.bottom - r.top)
            if (heightDiff > 500) {
                // Keyboard is open
                (activity as? MainActivity)?.let {
                    it.bottomNavigation?.visibility = View.GONE
                }

                // Moves focus to the note input on every layout pass while the keyboard looks
                // open.
                editText.requestFocus()
            } else {
                // Keyboard is hidden
                (activity as? MainActivity)?.let {
                    it.bottomNavigation?.visibility = View.VISIBLE
                }
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)



        // Only views that exist at this point get the touch listener. Note rows that the
        // RecyclerView creates later are not visited.
        setupUI(rootView)

        //set for avatar the placeholder
        ChAppManager.currentUser?.let {
            // With no current user the avatar image is never loaded. Otherwise the placeholder is
            // handed to ImageHelper along with the user's image.
            val res = resources.getDrawable(R.drawable.avatar_placeholder, null)
            ImageHelper.loadImage(rootView.context, it.image, avatar, res)
        }

        observeDbChallenges()

        observeNotes()


        return rootView
    }

    private fun observeNotes() {
        viewModel.notes.observe(viewLifecycleOwner, Observer { notes ->
            notes?.let {
                notesAdapter.addItems(it)
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupUI(view: View) {
        if (view !is EditText) {
            // Returns false so the touch is not consumed, and the view's own touch and click
            // handling still runs.
            view.setOnTouchListener { _, _ ->
                activity?.let {
                    ViewHelper.hideSoftKeyboard(it)
                }
                false
            }
        }
        // If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Recurses into every child, so the whole tree under the root gets the listener unless
            // a view is an EditText.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    private fun observeDbChallenges() {
        // A challenge counts as new only while it has no start date and is not completed; any
        // other state goes to handleStartedChallenge, which shows the disabled button once the
        // challenge is completed. An unknown or not yet loaded challenge gets no button action.
        if (challenge == null) return
        if (challenge?.startedAt.isNullOrEmpty() && !challenge!!.completed) {
            handleNewChallenge()
        } else {
            handleStartedChallenge()
        }
    }

    private fun handleNewChallenge() {
        finishChallengeButton.text = resources.getString(R.string.start_challenge)
        finishChallengeButton.setOnClickListener {
            // The start date is taken at click time. ChAppManager.setUserProgress then runs inside
            // doAsync with an empty completion date and false, and onComplete switches the button
            // to the complete state after that call.
            val dateStr = DateConverter.toSimpleString(Date())
            doAsync {
                ChAppManager.setUserProgress(
                    challenge,
                    dateStr,
                    "",
                    false
                )
                onComplete {
                    handleStartedChallenge()
                }
            }
            // Tracking fires right after the click without waiting for the background write. An
            // empty title is used when the title is null.
            ChappTracker.trackStartChallenge(challenge?.title ?: "")
        }
    }


    /**
     * Decides from the in-memory completed flag. While it is false, the button records a
     * completion date, opens AchievementFragment and reloads the repository. Once it is true, only
     * the disabled button is made visible, and the enabled button's text and listener are left
     * unchanged.
     */
    fun handleStartedChallenge() {
        if (!challenge!!.completed) {
            finishChallengeButton.text = resources.getString(R.string.complete_challenge)
            finishChallengeButton.setOnClickListener {
                // Unlike the start step, this progress write runs directly in the click handler,
                // before navigation.
                ChAppManager.setUserProgress(
                    challenge,
                    "",
                    DateConverter.toSimpleString(Date()),
                    true
                )
                // Passes the challenge id, the possibly empty lessonId and the challenge's points
                // on to the achievement screen.
                val fragment = AchievementFragment.newInstance(
                    2,
                    challengeId,
                    lessonId,
                    challenge!!.points
                )
                (context as MainActivity).loadFragment(fragment, true)
                // The repository reload is requested after the fragment transaction has been
                // handed to MainActivity.
                ChApp.challengeRepository!!.reload()
            }
        } else {
            disabledFinishChallengeButton.visibility = View.VISIBLE
        }
    }
}
