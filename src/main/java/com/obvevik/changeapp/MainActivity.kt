package com.obvevik.changeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.Fade
import android.view.View
import android.widget.ProgressBar

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import co.chatsdk.core.events.NetworkEvent
import co.chatsdk.core.session.ChatSDK
import co.chatsdk.core.types.AccountDetails

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.aurelhubert.ahbottomnavigation.notification.AHNotification
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pixplicity.easyprefs.library.Prefs
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.data.v2.DataCompositionRoot
import com.obvevik.changeapp.helper.Animations.DetailsTransition
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.updateShortcuts
import com.obvevik.changeapp.screens.Achievement.data.AchievementPointsCalculator
import com.obvevik.changeapp.screens.Achievement.data.ScoreRanksRepository
import com.obvevik.changeapp.screens.aboutme.AboutMeFragment
import com.obvevik.changeapp.screens.aboutme.settings.ReminderReceiver
import com.obvevik.changeapp.screens.aboutme.settings.SettingsActivity
import com.obvevik.changeapp.screens.aboutme.settings.data.ReminderValues
import com.obvevik.changeapp.screens.chat.ChatContainerFragment
import com.obvevik.changeapp.screens.chat.ChatFragment
import com.obvevik.changeapp.screens.chat.data.ChatRepository
import com.obvevik.changeapp.screens.contact.ContactDetailsActivity
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.home.HomeFragment
import com.obvevik.changeapp.screens.home.data.HomeViewModel
import com.obvevik.changeapp.screens.module.ModuleContainerFragment
import com.obvevik.changeapp.screens.module.ModuleDetailFragment
import com.obvevik.changeapp.screens.module.course.CourseDetailFragment
import com.obvevik.changeapp.screens.module.course.data.CourseRepository
import com.obvevik.changeapp.screens.module.data.ModulesRepository
import com.obvevik.changeapp.screens.module.lesson.LessonFragment
import com.obvevik.changeapp.screens.module.lesson.data.LessonsRepository
import com.obvevik.changeapp.screens.module.lesson.processing.ProcessingFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.ChallengeDetailFragment
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeRepository
import com.obvevik.changeapp.screens.module.lesson.processing.data.ProcessingRepository
import com.obvevik.changeapp.screens.news.NewsRepository

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class MainActivity : SchedulingActivity() {

    lateinit var bottomNavigation: AHBottomNavigation
    private lateinit var mReminderValues: ReminderValues

    private lateinit var vm: HomeViewModel
    private val mReceiver = ReminderReceiver()
    internal val disposable = CompositeDisposable()

    internal lateinit var initializingBar: ProgressBar
    internal lateinit var homeFragment: HomeFragment
    internal lateinit var modulesFragment: ModuleContainerFragment
    internal lateinit var chatFragment: ChatFragment
    internal lateinit var messageFragment: ChatFragment
    internal lateinit var groupChatFragment: ChatContainerFragment
    internal lateinit var profileFragment: AboutMeFragment
    internal lateinit var _currentFragment: Fragment

    /**
     * Only an attached fragment can be put in the bundle, and none exists before the tab fragments
     * are created; onCreate reads it back under the same "currentFragment" key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //Save the fragment's instance
        if (::_currentFragment.isInitialized && _currentFragment.isAdded) {
            supportFragmentManager.putFragment(outState, "currentFragment", _currentFragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before any repository object below is first touched.
        DataCompositionRoot().build()

        if (savedInstanceState != null) {
            supportFragmentManager.getFragment(savedInstanceState, "currentFragment")
                ?.let { _currentFragment = it }
        }

        setContentView(R.layout.activity_main)

        initializingBar = findViewById(R.id.initializingBar)
        vm = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        // Losing the bearer token at any point while this activity is alive logs the user out.
        AuthService.bearerToken.observe(this, Observer {
            if (it == null) {
                logout()
            }
        })

        // Touch the singletons so they get initialized
        ChAppManager
        ModulesRepository
        LessonsRepository
        ChallengeRepository
        ContactsRepository
        NewsRepository
        ScoreRanksRepository
        ProcessingRepository
        CourseRepository

        // LiveData delivers only once the activity is started, so this runs after onCreate returns
        // and bottomNavigation from setupBottomNavigation is already assigned.
        ChAppManager.isInitialized.observe(this, Observer {
            if (it == true) {
                initializingBar.visibility = View.INVISIBLE
                // The tab fragments exist only from here on; tab selection and deep links read
                // these lateinit fields.
                homeFragment = HomeFragment()
                modulesFragment = ModuleContainerFragment()
                messageFragment = ChatFragment()
                groupChatFragment = ChatContainerFragment()
                chatFragment = ChatFragment()
                profileFragment = AboutMeFragment()

                AchievementPointsCalculator
                ChatRepository.messageCount.observe(this, Observer { integer ->
                    ChApp.UNREAD_COUNTER_MESSAGES = integer
                    updateNewMessageNotification()
                })

                // A launch parameter picks the first screen; the tab indices 3 and 2 follow the
                // item order in setupBottomNavigation.
                if (intent != null && intent.extras != null && intent.extras!!.containsKey(getString(R.string.key_launch_param))) {
                    val launchParam = intent?.extras?.get(getString(R.string.key_launch_param))

                    if (launchParam == getString(R.string.key_launch_param_chat)) {
                        // Launch Chat
                        _currentFragment = messageFragment
                        bottomNavigation.currentItem = 3
                    } else if (launchParam == getString(R.string.key_launch_param_group)) {
                        // Launch Private Group Chat
                        _currentFragment = groupChatFragment
                        bottomNavigation.currentItem = 2
                    } else {
                        _currentFragment = homeFragment
                    }
                } else {
                    _currentFragment = homeFragment
                }

                // Show default View
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.frame_container, _currentFragment)
                    commit()
                }

                // A deep link that came while the user was loading is handled now; otherwise
                // onResume handles it.
                if (lifecycle.currentState == Lifecycle.State.RESUMED) processDeeplink()

                createNotificationChannel()

                // Fill Avatar cache..
                ChAppManager.currentUser?.let { user ->
                    val cacheFile = File("$filesDir/profileImage.jpg")
                    // The cache is filled once; an existing file is never refreshed here.
                    if (!cacheFile.exists()) {
                        if (user.image.isNullOrEmpty()) {
                            // Local placeholder image..
                            val img = BitmapFactory.decodeResource(resources, R.drawable.avatar_placeholder)
                            // The placeholder is scaled to 600 by 600 before being written as
                            // JPEG.
                            persistAvatar(
                                ImageHelper.scaleImage(
                                    img,
                                    600,
                                    600
                                ), cacheFile
                            )
                            // The placeholder path uses the default stamp, while the loaded image
                            // path passes -1L.
                            PrefsHelper.setProfileImageStamp(this)
                        } else {
                            // Load external image
                            Glide.with(this)
                                .asBitmap()
                                .load(user.image)
                                .listener(object : RequestListener<Bitmap> {
                                    override fun onResourceReady(
                                        resource: Bitmap?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        resource?.let {
                                            persistAvatar(it, cacheFile)
                                            PrefsHelper.setProfileImageStamp(this@MainActivity, -1L)
                                        }
                                        // Returning true tells Glide the result is handled, so the
                                        // submitted target is not notified.
                                        return true
                                    }

                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Bitmap>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Load failures are consumed the same way and leave no
                                        // cache file, so the next launch tries again.
                                        return true
                                    }

                                })
                                .submit()
                        }
                    }
                }
                // Removed after the first true value so fragments and the cache step run once per
                // activity.
                ChAppManager.isInitialized.removeObservers(this)
            }
        })
        setupBottomNavigation()
        reminderRoutine()
    }

    internal fun persistAvatar(bitmap: Bitmap, dir: File) {
        try {
            val fos = FileOutputStream(dir)
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()
        } catch (e: Exception) {

        }
    }

    private fun processDeeplink() {
        // The link is cleared before dispatch, so it is handled once even though onResume calls
        // this repeatedly; links with another scheme, and any link before the tab fragments exist,
        // stay stored.
        val uri = ChApp.DEEPLINKDATA
        if (uri != null && uri.scheme == "chapp" && ::homeFragment.isInitialized) {
            ChApp.DEEPLINKDATA = null
            // A link without a host is dropped after being cleared.
            when (uri.host ?: return) {
                "news" -> {
                    _currentFragment = homeFragment
                    loadFragment(_currentFragment)
                }
                "messages" -> {
                    _currentFragment = chatFragment
                    loadFragment(_currentFragment)
                }
                "processing" -> {
                    // The last path segment is a processing id, mapped to its lesson once lessons
                    // are loaded; unknown ids load nothing.
                    uri.lastPathSegment?.let { lessonid ->
                        LessonsRepository.isInitialized.observe(this, Observer {
                            if (it == true) {
                                LessonsRepository.getLessonByProcessing(lessonid)?.let { lesson ->
                                    loadFragment(ProcessingFragment.newInstance(lesson.uuid))
                                }
                                // This removes every observer this activity holds on
                                // isInitialized, including ones added by other link types.
                                LessonsRepository.isInitialized.removeObservers(this)
                            }
                        })
                    }
                }
                "comment" -> {
                    // The first segment is the lesson id used for the title; the whole segment
                    // list goes to the fragment.
                    if (uri.pathSegments.size >= 2) {
                        LessonsRepository.isInitialized.observe(this, Observer {
                            if (it == true) {
                                // An unknown lesson gives an empty title rather than skipping the
                                // screen.
                                val title = LessonsRepository.getOneById(uri.pathSegments[0])?.title ?: ""
                                loadFragment(LessonFragment.newInstance(title, uri.pathSegments))
                                LessonsRepository.isInitialized.removeObservers(this)
                            }
                        })
                    }
                }
                "challenge" -> {
                    uri.lastPathSegment?.let { cid ->
                        loadFragment(ChallengeDetailFragment.newInstance(cid))
                    }
                }
                "lesson" -> {
                    uri.lastPathSegment?.let { lid ->
                        LessonsRepository.isInitialized.observe(this, Observer {
                            if (it == true) {
                                val title = LessonsRepository.getOneById(lid)?.title ?: ""
                                loadFragment(LessonFragment.newInstance(lid, title))
                                LessonsRepository.isInitialized.removeObservers(this)
                            }
                        })
                    }
                }
                "course" -> {
                    uri.lastPathSegment?.let { cid ->
                        loadFragment(CourseDetailFragment.newInstance(cid), tag="popStop")
                    }
                }
                "module" -> {
                    uri.lastPathSegment?.let { mid ->
                        loadFragment(ModuleDetailFragment.newInstance(mid), tag="popStop")
                    }
                }
                "duel" -> {
                    uri.lastPathSegment?.let { dId ->
                        modulesFragment.gameId = dId
                        modulesFragment.currTab = 2
                        _currentFragment = modulesFragment
                        loadFragment(_currentFragment)
                    }
                }
                "groupchat" -> {
                    // Expected form is three segments: the first selects the tab ("private" gives
                    // 1, anything else 0), the last is the chat entity id.
                    if (uri.pathSegments.size == 3) {
                        uri.lastPathSegment?.let { entity ->
                            groupChatFragment.currTab = when (uri.pathSegments[0]) {
                                "private" -> 1
                                else -> 0
                            }
                            _currentFragment = groupChatFragment
                            loadFragment(_currentFragment)
                            // The chat activity opens on top of the group chat tab.
                            ChatSDK.ui().startChatActivityForID(this, entity)
                        }
                    } else {
                        // Any other segment count only opens the group chat tab.
                        _currentFragment = groupChatFragment
                        loadFragment(_currentFragment)
                    }
                }
                "settings" -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The REMINDER action is cleared before the delayed load, so a later onStart with the same
        // intent does not open the profile again.
        intent.action?.let { action ->
            if (action.isNotEmpty()) {
                when (intent.action) {
                    "REMINDER" -> {
                        intent.action = null
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                // A new profile fragment is used, not profileFragment.
                                loadFragment(AboutMeFragment())
                            }
                        }, 500)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Chat authentication starts before the deep link is handled; links do not wait for it.
        authForChat()
        processDeeplink()
        ChatSDK.thread().updateUnreadCount()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            unregisterReceiver(mReceiver)
        } catch (e: IllegalArgumentException) {
            // The receiver was not registered
        }

        disposable.dispose()
    }

    /**
     * The contact screen reads the id from the "USER_ID" extra.
     */
    fun showContactOverlay(id: Int) {
        val intent = Intent(this, ContactDetailsActivity::class.java)
        intent.putExtra("USER_ID", id)
        startActivity(intent)
    }

    /**
     * Index 3 is the messaging tab; a null text removes the badge, so zero or negative counts show
     * none.
     */
    internal fun updateNewMessageNotification() {
        if(ChApp.UNREAD_COUNTER_MESSAGES <= 0) {
            val notification = AHNotification.Builder()
                .setText(null)
                .build()
            bottomNavigation.setNotification(notification, 3)
        } else {
            val notification = AHNotification.Builder()
                .setText(ChApp.UNREAD_COUNTER_MESSAGES.toString())
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setTextColor(ContextCompat.getColor(this, R.color.buttonText))
                .build()
            bottomNavigation.setNotification(notification, 3)
        }

        // Launcher shortcuts exist from API 25 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts()
        }
    }

    /**
     * Index 0 is the home tab; same badge rules as for messages.
     */
    fun updateNewNewsNotification() {
        if(ChApp.UNREAD_COUNTER_NEWS <= 0) {
            val notification = AHNotification.Builder()
                .setText(null)
                .build()
            bottomNavigation.setNotification(notification, 0)
        } else {
            val notification = AHNotification.Builder()
                .setText(ChApp.UNREAD_COUNTER_NEWS.toString())
                .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setTextColor(ContextCompat.getColor(this, R.color.buttonText))
                .build()
            bottomNavigation.setNotification(notification, 0)
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts()
        }
    }

    private fun setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.navigation)

        // Create items
        val item1 = AHBottomNavigationItem(R.string.navigation_bottom_home, R.drawable.ic_icon_dashboard, R.color.colorAccent)
        val item2 = AHBottomNavigationItem(R.string.navigation_bottom_learn, R.drawable.ic_icon_lernen, R.color.colorAccent)
        val item2b = AHBottomNavigationItem(R.string.navigation_bottom_publicchat, R.drawable.ic_groupchat, R.color.colorAccent)
        val item3 = AHBottomNavigationItem(R.string.navigation_bottom_messaging, R.drawable.icon_nachrichten, R.color.colorAccent)
        val item4 = AHBottomNavigationItem(R.string.navigation_bottom_profile, R.drawable.ic_icon_ich, R.color.colorAccent)

        // Item order fixes the tab indices used across this class: 0 home, 1 learn, 2 public chat,
        // 3 messaging, 4 profile.
        bottomNavigation.apply {
            addItem(item1)
            addItem(item2)
            addItem(item2b)
            addItem(item3)
            addItem(item4)
            isColored = false
            currentItem = 0
            notificationBackgroundColor = Color.parseColor("#F63D2B")
            titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
            accentColor = Color.parseColor("#333333")
            inactiveColor = Color.parseColor("#999999")
            isForceTint = true

            // Returning true accepts the selection; tabs are reached only after ChAppManager
            // initialization created the fragments.
            setOnTabSelectedListener { i: Int, _: Boolean ->
                when (i) {
                    0 -> {
                        _currentFragment = homeFragment
                        loadFragment(_currentFragment)
                    }
                    1 -> {
                        _currentFragment = modulesFragment
                        loadFragment(_currentFragment)
                    }
                    2 -> {
                        _currentFragment = groupChatFragment
                        // The group chat tab is loaded only after chat authentication finishes; if
                        // it never finishes, the tab stays unloaded.
                        authForChat {
                            loadFragment(_currentFragment)
                        }
                    }
                    3 -> {
                        _currentFragment = chatFragment
                        loadFragment(_currentFragment)
                    }
                    4 -> {
                        _currentFragment = profileFragment
                        loadFragment(_currentFragment)
                    }
                }
                true
            }
        }

        // PublicChat Thread Unread Count
        ChatSDK.thread().unreadCount.observe(this, Observer<Int> {
            if (it != null) {
                ChApp.UNREAD_COUNTER_GROUPCHAT = it
                if(it <= 0) {
                    val notification = AHNotification.Builder()
                        .setText(null)
                        .build()
                    bottomNavigation.setNotification(notification, 2)
                } else {
                    val notification = AHNotification.Builder()
                        .setText(it.toString())
                        .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setTextColor(ContextCompat.getColor(this, R.color.buttonText))
                        .build()
                    bottomNavigation.setNotification(notification, 2)
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    updateShortcuts()
                }
            }
        })

        // Every threads-updated event on the main thread triggers a recount; the subscription ends
        // with the disposable in onDestroy.
        disposable.add(ChatSDK.events().sourceOnMain()
            .filter(NetworkEvent.threadsUpdated())
            .subscribe(MainActivityNetworkEventConsumer))
    }

    internal fun authForChat(onFinish: (() -> Unit)? = null) {
        // When ChatSDK.a() is null nothing happens and onFinish is not called.
        ChatSDK.a() ?: return
        // Already authenticated this session: onFinish runs at once and no token is fetched.
        if (ChatSDK.auth().isAuthenticatedThisSession) {
            onFinish?.let { it() }
            return
        }
        // The token request is started first, then its first value is awaited; a null value does
        // nothing.
        ChAppManager.getJwtToken()
        AuthService.jwtToken.observeOnce(this, Observer {

            it ?: return@Observer
            disposable.add(ChatSDK.auth()
                .authenticate(AccountDetails.token(it))
                .subscribe(Action {
                    val currentUser = ChAppManager.currentUser ?: return@Action

                    // Anonymous users appear in chat under their pseudonym, others as "first
                    // last".
                    val name = if(currentUser.anonymous)  currentUser.pseudonym else currentUser.firstName +" "+ currentUser.lastName
                    ChatSDK.currentUser().name = name

                    val cacheFile = File("$filesDir/profileImage.jpg")
                    // Upload only when the cached file size differs from the size stored after the
                    // last upload; with no stored size the default -1 always differs.
                    if (cacheFile.length() != Prefs.getLong("avatarFileSize", -1L)) {
                        val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                        bitmap?.let {
                            ChatSDK.upload()
                                .uploadImage(it)
                                .subscribe(Consumer { result ->
                                    if (result.url != null) {
                                        // Set the user's avatar URL and then update the user
                                        ChatSDK.currentUser().avatarURL = result.url
                                        // Stored after a successful upload so unchanged files are
                                        // not sent again.
                                        Prefs.putLong("avatarFileSize", cacheFile.length())
                                        ChatSDK.core().pushUser().subscribe(Action {
                                            ChatSDK
                                                .currentUser()
                                                .update()
                                            // onFinish runs only after the updated user has been
                                            // pushed.
                                            onFinish?.let { fin ->
                                                fin()
                                            }
                                        })
                                    }
                                }, MainActivityAuthForChatErrorConsumer)
                        }
                    } else {
                        ChatSDK.core().pushUser().subscribe(Action {
                            onFinish?.let { fin ->
                                fin()
                            }
                        })
                    }
                }, MainActivityAuthForChatErrorConsumer))
        })
    }

    internal fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "ChApp"
            val descriptionText = "Brightfield ChApp"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The package name is the channel id; notification builders must pass the same id to
            // land in this channel.
            val channel = NotificationChannel(applicationContext.packageName, name, importance).apply {
                description = descriptionText
            }
            val notificationManager = this.getSystemService(NotificationManager::class.java)
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotificationForChallenge(nId: Int, title: String, remainingTime: Long) {
        val intent = Intent(this, MainActivity::class.java).apply{
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 and no flags, so every challenge notification shares one PendingIntent
        // that opens a fresh task.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        val diffMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime)
        val diffHours = TimeUnit.MILLISECONDS.toHours(remainingTime)
        val diffDays = TimeUnit.MILLISECONDS.toDays(remainingTime)

        // Worked example: 30 min gives "30 Minuten", 90 min gives "1 Stunden", 72 h gives "3
        // Tage"; 48 h or more is always at least 2 days.
        val remainingTimeToShow = when {
            diffMinutes <= 59 -> "${diffMinutes} Minuten"
            diffHours <= 47 -> "${diffHours} Stunden"
            diffDays >= 2 -> "${diffDays} Tage"
            else -> ""
        }

        val builder = NotificationCompat.Builder(this, applicationContext.packageName)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setContentText("noch " + remainingTimeToShow)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(nId, builder.build())
        }
    }

    /**
     * Synchronized on the activity, so calls cannot interleave their transaction setup.
     */
    @Synchronized
    fun loadFragment(
        fragment: Fragment,
        pop: Boolean = false,
        sharedElement: View? = null,
        transitionName: String? = null,
        tag: String? = null,
        immediate: Boolean = true
    ) {
        supportFragmentManager
            .beginTransaction()
            .apply {
                if(sharedElement != null && transitionName != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        fragment.sharedElementEnterTransition = DetailsTransition()
                        fragment.enterTransition = Fade()
                        // _currentFragment still refers to the outgoing fragment here; it is
                        // reassigned below.
                        _currentFragment.exitTransition = Fade()
                        fragment.sharedElementReturnTransition = DetailsTransition()
                    }

                    addSharedElement(sharedElement, transitionName)
                }
            }.also {
                // The pop happens before the replace, so the new fragment takes the place of the
                // popped entry.
                if(pop) {
                    if(immediate) {
                        // Immediate pops run synchronously; the plain pop is queued and runs with
                        // the pending transactions.
                        supportFragmentManager.popBackStackImmediate()
                    } else {
                        supportFragmentManager.popBackStack()
                    }
                }

                _currentFragment = fragment
                it.replace(R.id.frame_container, fragment)
                // Every load adds a back stack entry, including tab switches; tag names the entry.
                it.addToBackStack(tag)
                // Allows loading after onSaveInstanceState, at the cost of that change not being
                // in saved state.
                it.commitAllowingStateLoss()
            }
    }

    private fun reminderRoutine() {
        val filter = IntentFilter()
        filter.addAction(packageName + ".REMINDER")

        // Registered before the enabled check, so onDestroy normally has a receiver to unregister.
        registerReceiver(mReceiver, filter)

        if (!PrefsHelper.getReminderEnabled(this)) {
            return
        }

        // getHour, getMinute and getSelectedDays read this field, so it must be set before
        // prepareReminder.
        mReminderValues = PrefsHelper.getReminderValues(this)

        // Cancelling first keeps a single scheduled reminder across repeated onCreate calls.
        cancelReminder()
        prepareReminder()
    }

    override fun getHour(): Int {
        return mReminderValues.hour
    }

    override fun getMinute(): Int {
        return mReminderValues.minute
    }

    override fun getSelectedDays(): ArrayList<Int> {
        return mReminderValues.days
    }
}
