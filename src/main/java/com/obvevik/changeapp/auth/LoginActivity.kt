/*
 * Runs the login screen: it configures push notifications and the chat SDK, then logs in with
 * typed or stored credentials. A login request goes to ChAppManager.getLoginToken, and the
 * activity reacts to AuthService LiveData in observeToken. isLoading toggles the blurred overlay
 * and running animation, isError shows a toast, and a non-empty bearerToken stores the credentials
 * and token and calls loadUser. loadUser fetches the own user; an enabled user leads to
 * MainActivity, and a disabled one gets a license snackbar and cleared tokens.
 */
package com.obvevik.changeapp.auth

import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import co.chatsdk.core.session.ChatSDK
import co.chatsdk.core.session.Configuration
import co.chatsdk.encryption.EncryptionModule
import co.chatsdk.firebase.FirebaseNetworkAdapter
import co.chatsdk.firebase.file_storage.FirebaseFileStorageModule
import co.chatsdk.ui.manager.BaseInterfaceAdapter
import com.batch.android.Batch
import com.batch.android.BatchActivityLifecycleHelper
import com.batch.android.Config
import com.google.android.material.snackbar.Snackbar
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.MainActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.helper.NotificationInterceptor
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.PushHandler
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import timber.log.Timber

class LoginActivity : AppCompatActivity() {
    /**
     * Set by prepareAnim; the isLoading observer dereferences it with !!, so prepareAnim must run
     * before observeToken.
     */
    private var animation : AnimationDrawable? = null
    private lateinit var loginEmail: AutoCompleteTextView
    private lateinit var loginPassword: AutoCompleteTextView
    private lateinit var niloRunning: ImageView
    private lateinit var loadingView: BlurView
    private lateinit var loginButton: Button
    private lateinit var loginForgotPassword: TextView
    private lateinit var loginRegister: TextView

    /**
     * Logs in only when both fields are non-empty; whitespace counts as content, so a single space
     * passes the check.
     */
    private fun validateAndLogin() {
        val emailStr = loginEmail.text.toString()
        val passwordStr = loginPassword.text.toString()
        if (emailStr.isNotEmpty() && passwordStr.isNotEmpty())
            auth(emailStr, passwordStr)
        else
            Toast.makeText(this, resources.getString(R.string.login_alert_complete_fields_message), Toast.LENGTH_LONG).show()
    }
    /**
     * Makes the loading overlay blur the content root behind it at radius 20, clearing each frame
     * with the window background.
     */
    private fun setupBlurView() {
        val radius = 20f
        val decorView = this.window.decorView
        //ViewGroup you want to start blur from. Choose root as close to BlurView in hierarchy as possible.
        val rootView = decorView.findViewById<ViewGroup>(android.R.id.content)
        //Set drawable to draw in the beginning of each blurred frame (Optional).
        //Can be used in case your layout has a lot of transparent space and your content
        //gets a too low alpha value after blur is applied.
        val windowBackground = decorView.background

        val algorithm = RenderScriptBlur(this)
        val blurView = findViewById<BlurView>(R.id.loadingView)
        blurView.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(algorithm)
            .setBlurRadius(radius)
            .setHasFixedTransformationMatrix(true)
        // Swallow clicks so the views below the loading overlay stay untouched
        blurView.setOnClickListener {

        }
    }
    /**
     * Auto-login: fills both fields from preferences and starts validateAndLogin only when both
     * stored values are non-empty, so a half-stored pair is ignored.
     */
    private fun prefillValuesFromStorage() {
        val emailStorage = PrefsHelper.getLoginEmail(this)
        val passStorage = PrefsHelper.getLoginPass(this)
        if (!emailStorage.isNullOrEmpty() && !passStorage.isNullOrEmpty()) {
            loginEmail.setText(emailStorage)
            loginPassword.setText(passStorage)
            validateAndLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_chapp)

        // Push and chat setup happen before any view work; initChat reads the customer id from
        // preferences.
        AuthService.init()
        initBatch()
        initChat()

        loginEmail = findViewById(R.id.login_input_email)
        loginPassword = findViewById(R.id.login_input_password)
        loginPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateAndLogin()
            }
            // Returning false leaves the default IME handling in place after Done has started a
            // login.
            false
        }
        loadingView = findViewById(R.id.loadingView)
        niloRunning = findViewById(R.id.nilopard_running)

        loginButton = findViewById(R.id.login_button)
        loginButton.setOnClickListener { validateAndLogin() }
        loginRegister = findViewById(R.id.login_register_label)
        loginRegister.setOnClickListener { startActivity(Intent(this, RegistrationActivity::class.java)) }
        loginForgotPassword = findViewById(R.id.login_forgot_password_label)
        loginForgotPassword.setOnClickListener {
            // The stored customer id is appended directly to the URL string resource, with no
            // separator or encoding added here.
            val fullUrlString = ChApp.getInstance().baseContext.getString(R.string.reset_password_url) + PrefsHelper.getCustomerId(this )
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(fullUrlString)
            this.startActivity(browserIntent)
        }

        // Order matters: prepareAnim must precede observeToken, whose loading observer uses
        // animation!!, and the prefill comes last so any automatic login starts after every
        // observer is attached.
        setupBlurView()
        prepareAnim()
        observeToken()

        prefillValuesFromStorage()
    }
    /**
     * Configures Batch with the id stored in preferences and registers its lifecycle helper on the
     * application object rather than on this activity.
     */
    private fun initBatch() {
        Batch.setConfig(Config(PrefsHelper.getBatchId(this)))
        ChApp.getInstance().registerActivityLifecycleCallbacks(BatchActivityLifecycleHelper())

        // Batch Push

        // We want to display our white icon, so we specify the resource ID
        Batch.Push.setSmallIconResourceId(R.drawable.logo);

        // Specify the color in small icon background
        Batch.Push.setNotificationsColor(ContextCompat.getColor(this, R.color.colorAccent));

        // Batch hands notifications to NotificationInterceptor before they are displayed.
        Batch.Push.setNotificationInterceptor(NotificationInterceptor())
    }
    /**
     * Any exception here, including a null customer id hitting !!, is only logged, and the chat
     * SDK is then left uninitialized.
     */
    private fun initChat() {
        // Chat
        try {
            // NO_WRAP keeps the encoded id on one line without a trailing newline so it can serve
            // as a path segment; for example, the id abc becomes YWJj.
            val idEncoded = Base64.encode(PrefsHelper.getCustomerId(this)!!.toByteArray(), Base64.NO_WRAP)
            if (idEncoded.isNotEmpty()) {
                val branch = if ("live" == "live") String(idEncoded) else String(idEncoded) + "_dev"
                val builder = Configuration.Builder()
                    .firebaseRootPath(branch)
                    .pushNotificationSound("default")
                    .clientPushEnabled(true)
                    .logoDrawableResourceID(R.mipmap.ic_launcher)
                    .publicChatRoomLifetimeMinutes(0)
                    .locationMessagesEnabled(false)
                    .publicChatAutoSubscriptionEnabled(true)

                // Initialize the chat SDK
                ChatSDK.initialize(ChApp.getInstance(), builder.build(), FirebaseNetworkAdapter::class.java, BaseInterfaceAdapter::class.java)

                // PushHandler is assigned only after ChatSDK.initialize has run.
                ChatSDK.a().push = PushHandler()

                // Enable file storage
                FirebaseFileStorageModule.activate()
                EncryptionModule.activate()

            }
        } catch (e: java.lang.Exception) {
            Timber.e(e)
        }
    }
    /**
     * The snackbar is indefinite because a disabled user cannot continue past this screen.
     */
    private fun informLicenseLimitReached() {
        val view: View = findViewById(R.id.scrollView)
        Snackbar.make(view, resources.getString(R.string.login_no_more_licenses_error), Snackbar.LENGTH_INDEFINITE).show()
    }
    /**
     * postValue allows calls from any thread; the bearerToken observer skips null values, so
     * clearing the token does not call loadUser again.
     */
    private fun clearTokens(){
        AuthService.bearerToken.postValue(null)
        AuthService.jwtToken.postValue(null)
        PrefsHelper.setBearerToken(this, "")
        PrefsHelper.setBatchToken(this, "")
    }
    private fun go() {
        // the action (REMINDER) and the launch parameter that the launcher handed on reach MainActivity
        val intent = Intent(this, MainActivity::class.java).setAction(this.intent.action)
        // A null extras bundle is skipped, so only the action is forwarded.
        this.intent.extras?.let { intent.putExtras(it) }
        // finish first so that back does not return to the login page
        finish()
        startActivity(intent)
    }
    /**
     * The user lookup is observed until a non-null value arrives, and then the observer detaches,
     * so a later update of the same LiveData cannot navigate a second time.
     */
    private fun loadUser() {
        // Update own user informations and go to the first screen of the app
        ChAppManager.getOneById(true).observeOnceNonNull(this, {
            if (it != null) {
                if (it.enabled) {
                    // Navigation happens only when both fields still hold text; with an empty
                    // field, an enabled user stays on this screen.
                    val emailStr = loginEmail.text.toString()
                    val passwordStr = loginPassword.text.toString()

                    // Store valid credentials for convenience
                    if (emailStr.isNotEmpty() && passwordStr.isNotEmpty()) {
                        PrefsHelper.setLoginEmail(this, emailStr)
                        PrefsHelper.setLoginPass(this, passwordStr)

                        // Reports the stored activation code and date with fixed app and platform
                        // details, then clears the stored activation code before leaving.
                        ChAppManager.updateAppInfos(
                            PrefsHelper.getActivationCode(this),
                            PrefsHelper.getActivationDate(this),
                            "1.9.1-R (98)",
                            "Android",
                            Build.VERSION.RELEASE
                        )
                        PrefsHelper.setActivationCode(this, null)
                        go()
                    }
                } else {
                    informLicenseLimitReached()
                    clearTokens()
                }
            }
        })
    }
    /**
     * The isLoading and isError observers are bound to this activity's lifecycle and stop when it
     * is destroyed.
     */
    private fun observeToken() {
        AuthService.isLoading.observe(this, {
            if (it == true) {
                this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                loadingView.visibility = View.VISIBLE
                animation!!.start()
            } else {
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                loadingView.visibility = View.INVISIBLE
                animation!!.stop()
            }
        })
        AuthService.isError.observe(this, {
            // A null or empty code means no error; a code such as 401 appears as the login error
            // text followed by (Code: 401).
            if (!it.isNullOrEmpty()) {
                Toast.makeText(this, resources.getString(R.string.login_error) + " (Code: $it)", Toast.LENGTH_LONG).show()
            }
        })
        // A non-empty token marks a successful login; null and empty values, such as those posted
        // by clearTokens, are ignored.
        AuthService.bearerToken.reObserve(this, {
            // As soon as the plain token is loaded we can access the protected API
            if (!it.isNullOrEmpty()) {
                // executed only on success
                PrefsHelper.setLoginEmail(this, loginEmail.text.toString())
                PrefsHelper.setLoginPass(this, loginPassword.text.toString())

                // Store plain token in shared prefs for later app starts
                PrefsHelper.setBearerToken(this, it)

                loadUser()
            }
        })
    }
    /**
     * The frame animation is set as the image background so that start and stop in the loading
     * observer drive it; the cast fails if the drawable is not an AnimationDrawable.
     */
    private fun prepareAnim() {
        niloRunning.setBackgroundResource(R.drawable.animation_loading)
        animation = niloRunning.background as AnimationDrawable
    }
    private fun auth(username: String, password: String) {
        ChAppManager.getLoginToken(username, password)
    }
    /**
     * Removes the given observer instance before adding it, so the same instance is never
     * registered twice.
     */
    private fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
        this.removeObserver(observer)
        this.observe(owner, observer)
    }
    /**
     * Forwards every value, including nulls, and detaches after the first non-null one; for
     * example, the values null, null, then a user give three callbacks and then stop.
     */
    private fun <T> LiveData<T>.observeOnceNonNull(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
        observe(lifecycleOwner, object : Observer<T> {
            override fun onChanged(t: T) {
                observer.onChanged(t)
                if (t != null) removeObserver(this)
            }
        })
    }
}
