/*
 * Shows one lesson. The lesson's HTML file loads in a WebView and its audio plays in a MediaPlayer
 * with a seekbar and 10-second skip buttons. A button opens the slides in LessonVideoActivity,
 * handing over the current audio position and taking a position back. Views and player are filled
 * each time the view model's lesson data arrives with SUCCESS. Opening the slides needs the
 * storage permission first, and the continue button sends the user to the questions or processing
 * screen. Creation arguments can also redirect straight to processing or skip forward at once.
 */
package com.obvevik.changeapp.screens.module.lesson

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.Models.SharedModels.InterfaceLesson
import com.obvevik.changeapp.R
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.v2.Status
import com.obvevik.changeapp.helper.analytics.ChappTracker
import com.obvevik.changeapp.screens.BaseFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.data.ContractAudioImage
import com.obvevik.changeapp.screens.module.questions.QuestionsFragment
import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class LessonFragment : BaseFragment() {

    /**
     * True when the lesson was opened from a course; that sends continueToNext straight to
     * processing and sets the "go to challenges" button text.
     */
    private var fromCourse = false

    /**
     * Set only in onCreate from the arguments, so the fragment must be created with arguments (see
     * newInstance) before onCreateView reads it.
     */
    internal lateinit var lessonId: String
    private lateinit var lessonTitle: String

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Audio path taken from the loaded lesson data; setupMediaPlayer uses it as the player's data
     * source and it is handed to the slides activity.
     */
    private var audioSource: String = ""
    private lateinit var audioImageSource: List<ContractAudioImage>

    /**
     * Single timer shared by every play session; releasePlayer cancels it, and a cancelled
     * java.util.Timer cannot schedule again, so that happens only in onDestroy.
     */
    private val timer = Timer()

    private lateinit var customTitle: TextView
    private lateinit var webView: WebView
    private lateinit var btnVideo: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var showProcessingButton: Button

    private lateinit var controls: ViewGroup
    private lateinit var playButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var seekbar: SeekBar
    private lateinit var curTime: TextView
    private lateinit var maxTime: TextView

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    internal val REQUEST_CODE: Int = 4321
    internal var flagSet = false
    /**
     * Set when the slides button is pressed; the next SUCCESS delivery opens the slides activity
     * instead of rebuilding the player, then clears it.
     */
    internal var startVideo = false

    internal lateinit var lessonViewModel: LessonViewModel

    // some vars for tracking
    private var playTracked = false

    override fun getToolbarTitle(): Int? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key both count as not from a course.
        fromCourse = arguments?.getBoolean(ARG_FROMCOURSE) ?: false

        // A bundle built by the title/segments factory carries ARG_DL, and the whole bundle is
        // forwarded to ProcessingFragment; execution still continues below.
        if (arguments?.containsKey(ARG_DL) == true) {
            val proc = ProcessingFragment()
            proc.arguments = arguments
            (activity as? MainActivity)?.loadFragment(proc)
        }

        // check if arguments are not null
        arguments?.let {
            // Falls back to an empty id when the key is absent, as with the title/segments
            // factory, which stores no lesson id.
            lessonId = arguments?.getString(ARG_PARAM1) ?: ""
            lessonTitle = arguments?.getString(ARG_PARAM3) ?: ""

            // The skip flag jumps ahead before any view exists, using the same routing as the
            // continue button.
            if (it.getBoolean(ARG_PARAM2)) {
                continueToNext()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_lesson_main, container, false)

        lessonViewModel = ViewModelProviders.of(this).get(LessonViewModel::class.java)

        customTitle = view.findViewById(R.id.customTitleText)
        webView = view.findViewById(R.id.lessonWebView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        // Reports the text scroll at most once per view: the first time the WebView is scrolled
        // past 300 pixels, the listener tracks it and unregisters itself.
        webView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                if (webView.scrollY > 300) {
                    ChappTracker.trackScrollLessonText(lessonTitle)
                    webView.viewTreeObserver.removeOnScrollChangedListener(this)
                }
            }

        })


        btnVideo = view.findViewById(R.id.btnVideo)
        progressBar = view.findViewById(R.id.progressBar)
        showProcessingButton = view.findViewById(R.id.lessonShowProcessingButton)

        controls = view.findViewById(R.id.controls)
        playButton = view.findViewById(R.id.lessonPlayButton)
        backButton = view.findViewById(R.id.btnBackward)
        forwardButton = view.findViewById(R.id.btnForward)
        curTime = view.findViewById(R.id.currentTime)
        maxTime = view.findViewById(R.id.maxTime)
        seekbar = view.findViewById(R.id.audioSeekbar)

        customTitle.text = lessonTitle

        // show right button text
        val curLesson = LessonsRepository.getOneById(lessonId)
        // A lesson with an empty questions list counts as having none, while an unknown lesson or
        // a null list does not, matching the routing in continueToNext.
        val noQuestions = curLesson?.questions?.isEmpty() == true
        if (fromCourse || noQuestions) {
            showProcessingButton.setText(R.string.go_to_challenges)
        } else {
            showProcessingButton.setText(R.string.question_check_start)
        }
        showProcessingButton.setOnClickListener { continueToNext() }

        // open the slides once the lesson data is (re)loaded
        btnVideo.setOnClickListener {
            startVideo = true
            // Only with the permission already granted does observeVm run here; otherwise the
            // prompt's result handler calls it for REQUEST_CODE.
            setupPermissions(REQUEST_CODE) { observeVm() }
        }

        setupControls()
        // Every call registers another observer for viewLifecycleOwner, so it is removed with the
        // view; LiveData hands a new observer the latest value, which is how the slides button
        // reacts to data already loaded.
        observeVm()

        return view
    }

    private fun observeVm() {
        lessonViewModel.get(lessonId).observe(viewLifecycleOwner, Observer {
            when(it?.status) {
                Status.SUCCESS -> {
                    val data = it?.data
                    if (data != null) {
                        val htmlFile = File(data.htmlContent)
                        if (htmlFile.exists()) {
                            // The file URL is built only when the HTML path exists on disk;
                            // otherwise the WebView stays empty while the audio controls still
                            // appear.
                            webView.loadUrl("file:///" + data.htmlContent)
                        }
                        webView.setBackgroundColor(Color.TRANSPARENT)

                        // Hide loading screen and show content views.
                        progressBar.visibility = View.GONE
                        controls.visibility = View.VISIBLE

                        audioSource = data.audio
                        // An unchecked cast; a list whose elements are not ContractAudioImage
                        // fails only when an element is read, such as when copying it for the
                        // bundle below.
                        audioImageSource = data.audioImages as List<ContractAudioImage>

                        if (startVideo) {
                            startVideo = false
                            val b = Bundle()
                            b.putString("ARG_audioSource", audioSource)
                            b.putParcelableArrayList("ARG_audioImageSource", ArrayList(audioImageSource))
                            b.putString("LESSON_ID", lessonId)
                            val curTimeText = curTime.text
                            val maxTimeText = maxTime.text
                            // Equal texts mean playback reached the end, or both still show the
                            // prepared value 0 for an unplayed track; then no position is sent.
                            // Example: "01:20" against "05:00" sends the player's current position
                            // in milliseconds, or -1 without a player.
                            if (curTimeText != maxTimeText) {
                                b.putInt("PLAYER_POS", mediaPlayer?.currentPosition ?: -1)
                            }

                            // use b as container
                            val intent = Intent(context, LessonVideoActivity::class.java)
                            intent.putExtra("b", b)

                            // Request code 456 is the one onActivityResult checks to read the
                            // position the slides return.
                            startActivityForResult(intent, 456)

                            ChappTracker.trackStartInputSlides(lessonTitle)
                        } else {
                            // The player is rebuilt only on this branch, so opening the slides
                            // keeps the current player and its position.
                            setupMediaPlayer()
                        }
                    }
                }
                Status.LOADING -> {
                    controls.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                // A failed download or extraction, or an unknown lesson, ends the loading; the
                // controls stay hidden.
                Status.ERROR -> progressBar.visibility = View.GONE
                else -> {}
            }
        })
    }

    /**
     * Controls stay hidden until the first SUCCESS shows them; every button is a no-op while no
     * player exists.
     */
    private fun setupControls() {
        controls.visibility = View.GONE

        playButton.setOnClickListener {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    pauseAudioSession()
                } else {
                    if (!it.isPlaying) {
                        startAudioSession()
                    }
                }
            }
        }

        backButton.setOnClickListener {
            mediaPlayer?.let {
                // Seeks relative to the current position in milliseconds: 10 000 ms back here and
                // forward below.
                it.seekTo(it.currentPosition - 1000 * 10)
            }
        }

        forwardButton.setOnClickListener {
            mediaPlayer?.let {
                it.seekTo(it.currentPosition + 1000 * 10)
            }
        }
    }

    /**
     * The new player is not started here: prepareAsync returns at once, the prepared listener
     * fills the seekbar and times, and playback waits for the play button.
     */
    private fun setupMediaPlayer() {
        // A new view, or the lesson delivered again, replaces the player: the old one is released.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            setDataSource(audioSource)
            setScreenOnWhilePlaying(true)

            setOnCompletionListener {
                playButton.setImageResource(R.drawable.ic_play_arrow_white)
            }

            setOnPreparedListener {
                // Seekbar units are milliseconds, so progress maps directly to player positions.
                seekbar.max = it.duration
                curTime.text = DateConverter.getTimeString(0)
                maxTime.text = DateConverter.getTimeString(it.duration)
            }

            // seek the player when the user drags the seekbar
            seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only drags by the user seek; the timer sets progress in code with fromUser
                    // false, so its updates never seek back into the player.
                    if (fromUser) {
                        this@apply.seekTo(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            prepareAsync()
        }
    }

    /**
     * Clears the seekbar listener too, since it holds the player, and nulls the field so later
     * ticks and button taps find no player.
     */
    private fun releasePlayer() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }

            seekbar.setOnSeekBarChangeListener(null)
            timer.cancel()
            timer.purge()
            it.release()
            mediaPlayer = null
        }
    }

    private fun startAudioSession() {
        // The audio start is tracked at most once per fragment instance.
        if (!playTracked) {
            ChappTracker.trackStartInputAudio(lessonTitle)
            playTracked = true
        }
        mediaPlayer?.let {
            it.start()
            playButton.setImageResource(R.drawable.ic_pause_white)
            // Each start schedules another ticking task, running at once and then every 500 ms,
            // without cancelling earlier ones; pausing leaves them running.
            val player = it
            // update seekbar and current time while playing
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so views are updated only through
                    // the UI thread. Ticks after the fragment is detached do nothing because
                    // activity is null; the task of a replaced, released player ends itself.
                    activity?.runOnUiThread {
                        if (player !== mediaPlayer) {
                            cancel()
                        } else {
                            seekbar.progress = player.currentPosition
                            curTime.text = DateConverter.getTimeString(player.currentPosition)
                        }
                    }
                }
            }, 0, 500)
        }
    }

    private fun pauseAudioSession() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                playButton.setImageResource(R.drawable.ic_play_arrow_white)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a result from the slides activity, launched with 456, that finished with RESULT_OK
        // is used.
        if (resultCode == Activity.RESULT_OK && requestCode == 456) {
            // activity, which provides new position
            val videoPos = data?.getIntExtra("PLAYER_POS", -1) ?: -1

            if (videoPos != -1) {
                // The slides return the position in seconds, while the player and seekbar use
                // milliseconds; example: 75 becomes 75 000.
                val i = videoPos * 1000
                seekbar.progress = i
                mediaPlayer?.seekTo(i)
                curTime.text = DateConverter.getTimeString(i)
            }
        }
    }

    /**
     * With a course or a lesson whose questions list is empty, this goes to processing; an unknown
     * lesson or one with questions goes to QuestionsFragment.
     */
    private fun continueToNext() {
        if (fromCourse) {
            (activity as? MainActivity)?.loadFragment(ProcessingFragment.newInstance(lessonId))
        } else {
            // check for questions for this lesson
            val curLesson = LessonsRepository.getOneById(lessonId)
            if (curLesson?.questions?.isEmpty() == true) {
                (activity as? MainActivity)?.loadFragment(ProcessingFragment.newInstance(lessonId))
                return
            }

            // else -- lead to questions view
            (activity as? MainActivity)?.loadFragment(QuestionsFragment.newInstance(lessonId = lessonId))
        }
    }

    /**
     * The callback runs only when the permission is already held; after a prompt the result is
     * routed by code in onRequestPermissionsResult, so code and callback must match there.
     */
    internal fun setupPermissions(code: Int, cb: () -> Unit) {
        val permission = ActivityCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // context!! throws if the fragment is not attached, so this is only called from UI
        // callbacks.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), code)
        } else {
            cb()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only one permission is requested, so only the first result is checked; a denial or a
        // cancelled prompt (empty results) does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // a better concept would be adding a code=callbackHandler map
            when (requestCode) {
                REQUEST_CODE -> observeVm()
            }
        }
    }

    /**
     * Audio stops when the fragment leaves the foreground; the player is kept, so the position is
     * not lost.
     */
    override fun onPause() {
        super.onPause()
        pauseAudioSession()
    }

    /**
     * The player and timer are freed only when the fragment itself is destroyed, not when its view
     * is.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }


    companion object {
        private const val ARG_PARAM1 = "LESSON_ITEM"
        private const val ARG_PARAM2 = "SKIP_TO_NEXT"
        private const val ARG_PARAM3 = "TITLE"

        // for possibility directly load processing fragment
        private const val ARG_DL = "ARG_DL"

        private const val ARG_FROMCOURSE = "ARG_FROMCOURSE"

        /**
         * Regular entry point; skipToNext makes onCreate continue to the next screen immediately.
         */
        fun newInstance(lessonId: String, lessonTitle: String, skipToNext: Boolean = false, fromCourse: Boolean = false) =
                LessonFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, lessonId)
                        putBoolean(ARG_PARAM2, skipToNext)
                        putString(ARG_PARAM3, lessonTitle)
                        putBoolean(ARG_FROMCOURSE, fromCourse)
                    }
                }

        /**
         * Builds a fragment that forwards straight to ProcessingFragment with the segments under
         * ARG_DL; no lesson id is stored, so lessonId ends up empty.
         */
        fun newInstance(title: String, segments: List<String>): LessonFragment {
            val l = LessonFragment()
            val b = Bundle()
            b.putString(ARG_PARAM3, title)
            b.putStringArrayList(ARG_DL, ArrayList(segments))
            l.arguments = b

            return l
        }
    }
}
