/*
 * Collects a new user's photo, first and last name, email and password, checks them in a fixed
 * order and sends them to ChAppManager.registerUser. onCreate wires the views: a click on a field
 * hides that field's hint, a text watcher drives the password strength bar, the legal checkbox
 * enables the sign-up button, and a spinner chooses camera, gallery or a placeholder image. Any
 * chosen image is written to profileImageFile, either copied in onActivityResult or drawn by
 * noPicture, and validate treats that file's existence as the photo check. validate stops at the
 * first failing field and shows its hint through a toggleHint method; only when every check passes
 * does register run, which returns to LoginActivity on code 200. Meanwhile AuthService.isLoading
 * shows or hides a blurred loading overlay with a running animation.
 */
package com.obvevik.changeapp.auth

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.dhaval2404.imagepicker.ImagePicker
import com.obvevik.changeapp.R
import com.obvevik.changeapp.components.SwSpinner
import com.obvevik.changeapp.helper.CustomDialogRegistration
import com.obvevik.changeapp.helper.GlideApp
import com.obvevik.changeapp.helper.ImageHelper
import com.obvevik.changeapp.helper.PasswordStrengthChecker
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.ViewHelper
import com.obvevik.changeapp.screens.aboutme.settings.PPActivity
import com.obvevik.changeapp.screens.aboutme.settings.TOSActivity

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class RegistrationActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Elevation given to a field and its hint view while the hint is shown; nonHighlighted puts
     * both back to 0 when it is hidden.
     */
    private val highlighted : Float = 4F
    private var nonHighlighted : Float = 0F

    /**
     * These four are assigned only in validate, from the current field texts, and then passed on
     * to register.
     */
    private lateinit var email : String
    private lateinit var firstName : String
    private lateinit var lastName : String
    private lateinit var password : String
    /**
     * Set to true when the placeholder is chosen and to false after a real pick; register sends no
     * image while it is true, even though the placeholder file exists.
     */
    private var noPicture : Boolean = false
    /**
     * Cleared at the start of each validate and set to true only after every check has passed.
     */
    private var valid : Boolean = false

    private lateinit var _signupButton: Button
    private lateinit var _loginLink: TextView
    private lateinit var _firstNameText: TextView
    private lateinit var _lastNameText: TextView
    private lateinit var _emailText: TextView
    private lateinit var _passwordText: TextView
    private lateinit var _passwordRepeatText: TextView
    private lateinit var pwStrength: ProgressBar
    private lateinit var pwStrengthVal: TextView
    private lateinit var legalsCheckBox: CheckBox
    private lateinit var spinner: SwSpinner
    private lateinit var photoView: ConstraintLayout
    private lateinit var photoBackground: ImageView
    private lateinit var namesView: ConstraintLayout
    private lateinit var emailView: ConstraintLayout
    private lateinit var passwordView: ConstraintLayout
    private lateinit var repeatView: ConstraintLayout
    private lateinit var avatarIv : ImageView
    private lateinit var scrollView: ScrollView
    private lateinit var niloRunning : ImageView
    private lateinit var loadingView : BlurView

    /**
     * A fixed path in filesDir that noPicture, onActivityResult, validate and register all share.
     */
    private lateinit var profileImageFile: File

    /**
     * Frame animation taken from niloRunning's background; the loading observer starts and stops
     * it.
     */
    private lateinit var animation: AnimationDrawable

    /**
     * Blurs the activity's content root behind loadingView with radius 20 and clears each frame
     * with the window background. It needs loadingView to be assigned first, so onCreate calls it
     * only after findViewById.
     */
    private fun setupBlurView() {
        val decorView: View = window.decorView
        val rootView =
            decorView.findViewById<ViewGroup>(android.R.id.content)
        val windowBackground = decorView.background

        loadingView.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(20f)
            .setHasFixedTransformationMatrix(true)
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        profileImageFile = File(filesDir, "profileImage.jpg")

        loadingView = findViewById(R.id.loadingView)
        niloRunning = findViewById(R.id.nilopard_running)
        niloRunning.setBackgroundResource(R.drawable.animation_loading)
        // The cast holds only because the background was just set to animation_loading, which must
        // therefore be an animation drawable.
        animation = niloRunning.background as AnimationDrawable

        setupBlurView()

        CustomDialogRegistration(this).show()

        avatarIv = findViewById(R.id.registration_profile_image)
        _signupButton = findViewById(R.id.registration_action_button)
        _loginLink = findViewById(R.id.registration_alreadyRegistered_textView)

        _firstNameText = findViewById(R.id.registration_firstName)
        // A click only hides the hint. It returns on the next failed validate, and both name
        // fields share the one names hint.
        _firstNameText.setOnClickListener(View.OnClickListener {
            toggleHintForName(false)
        }
        )
        _lastNameText = findViewById(R.id.registration_lastName)
        _lastNameText.setOnClickListener(View.OnClickListener {
            toggleHintForName(false)
        }
        )
        _emailText = findViewById(R.id.registration_eMail)
        _emailText.setOnClickListener(View.OnClickListener {
            toggleHintForEmail(false)
        }
        )
        _passwordText = findViewById(R.id.registration_password)
        _passwordText.setOnClickListener(View.OnClickListener {
            toggleHintForEmptyPassword(false)
        }
        )
        _passwordRepeatText = findViewById(R.id.registration_password_repeat)
        _passwordRepeatText.setOnClickListener(View.OnClickListener {
            toggleHintForPasswordRepeat(false)
        }
        )
        pwStrengthVal = findViewById(R.id.pwStrengthValue)
        pwStrength = findViewById(R.id.pwStrength)

        _passwordText.addTextChangedListener(object : TextWatcher{

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text gives progress 0 and a blank label. Otherwise progress is 1 plus the
                // strength ordinal, so the weakest level still shows 1; for example, ordinal 2
                // gives progress 3, which is passed on to mapStrengthToText. Unlike validate, this
                // uses the untrimmed text.
                val length = s?.length ?: 0

                if (length == 0) {
                    pwStrength.progress = 0
                    pwStrengthVal.text = ""
                } else {
                    pwStrength.progress =
                        1 + PasswordStrengthChecker.passwordStrength(s?.toString() ?: "").ordinal
                    pwStrengthVal.text =
                        PasswordStrengthChecker.mapStrengthToText(this@RegistrationActivity, pwStrength.progress);
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        legalsCheckBox = findViewById(R.id.checkBoxLegals)
        // The button follows the checkbox, so submitting needs the legal terms to be ticked; its
        // starting state comes from the layout.
        legalsCheckBox.setOnCheckedChangeListener { _, isChecked -> _signupButton.isEnabled = isChecked }

        _signupButton.setOnClickListener(View.OnClickListener {
            validate()
        }
        )
        scrollView = findViewById(R.id.registration_scrollview)
        photoView = findViewById(R.id.msgViewPhoto)
        photoBackground = findViewById(R.id.registration_takePhoto)
        namesView = findViewById(R.id.msgViewNames)
        emailView = findViewById(R.id.msgViewEmail)
        passwordView = findViewById(R.id.msgViewPassword)
        repeatView = findViewById(R.id.msgViewRepeat)

        // The activity finishes before the login screen starts, so the login screen replaces it
        // rather than stacking on top of it.
        _loginLink.setOnClickListener(View.OnClickListener {
            finish()
            startActivity(Intent(this@RegistrationActivity, LoginActivity::class.java))
        }
        )

        spinner = findViewById(R.id.spinner);
        spinner.onItemSelectedListener = this;

        // Spinner Drop down elements
        val categories: MutableList<String> = ArrayList()
        // Entry 0 is a blank resting choice, which keeps the real entries at positions 1 to 3 to
        // match the cases in onItemSelected.
        categories.add("")
        categories.add(resources.getString(R.string.camera))
        categories.add(resources.getString(R.string.gallery))
        categories.add(resources.getString(R.string.use_no_image))

        // Creating adapter for spinner
        val dataAdapter: ArrayAdapter<String> = object :
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories) {
            // Position 0 is drawn as a zero-height TextView, so the blank entry takes no room in
            // the drop-down but still holds its index. Other rows pass null instead of
            // convertView, so they inflate a fresh row and never reuse that zero-height view.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View
                if (position == 0) {
                    val tv = TextView(context)
                    tv.height = 0
                    view = tv
                } else {

                    view = super.getDropDownView(position, null, parent)
                }

                return view
            }
        }

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = dataAdapter

        // A null value counts as not loading. The screen is kept on only while the overlay and
        // animation run.
        AuthService.isLoading().observe(this) { loading ->
            if (loading != null && loading) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                loadingView.visibility = View.VISIBLE
                animation.start()
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                loadingView.visibility = View.INVISIBLE
                animation.stop()
            }
        }

        val wv = findViewById<WebView>(R.id.wvAcceptTosAndPpIntro)
        wv.setWebViewClient(object : WebViewClient() {
            // A URL containing "tos" opens TOSActivity; otherwise one containing "pp" opens
            // PPActivity. "tos" is checked first, so a URL with both opens the terms. Any other
            // URL goes to the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                if (request.url.toString().lowercase(Locale.getDefault()).contains("tos")) {
                    val newIntent = Intent(this@RegistrationActivity, TOSActivity::class.java)

                    startActivity(newIntent)

                    return true
                }

                if (request.url.toString().lowercase(Locale.getDefault()).contains("pp")) {
                    val newIntent = Intent(this@RegistrationActivity, PPActivity::class.java)

                    startActivity(newIntent)

                    return true
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
        wv.settings.javaScriptEnabled = true
        wv.settings.loadsImagesAutomatically = true
        wv.settings.allowFileAccess = true
        wv.settings.allowContentAccess = true
        wv.settings.domStorageEnabled = true
        wv.settings.loadWithOverviewMode = true
        WebView.setWebContentsDebuggingEnabled(true)

        // Declared as var because the link text is appended to this style block below.
        var html = "<style type=\"text/css\">\n" +
                "            @font-face { font-family: 'Raleway'; src: url('../Raleway-Regular.ttf') format('truetype'); }\n" +
                "            @font-face { font-family: 'Raleway Bold'; src: url('../Raleway-Bold.ttf') format('truetype'); }\n" +
                "            body,html { margin:0; padding:0; padding-left: 0px; font-family: 'Raleway'; font-size: 14px; color: #00325a; word-wrap: break-word; text-align: left; }\n" +
                "            h1 { font-family: 'Raleway Bold'; font-size: 23px; margin: 30px 0 0 0 }\n" +
                "            a { color: #0078ca }\n" +
                "            ol > li > em { font-style: normal; font-weight: bold; }\n" +
                "            ol { margin: 10px 0; padding: 2em }\n" +
                "            ul { margin: 20px; padding: 0; }\n" +
                "            ul>li { margin-bottom: 10px; }\n" +
                "            </style>"

        val txt1 = resources.getText(R.string.registration_accept_tos_and_pp_intro_text)
        val txt2 = resources.getText(R.string.registration_accept_tos_and_pp_key_tos_text)
        val txt3 = resources.getText(R.string.registration_accept_tos_and_pp_key_middle_text)
        val txt4 = resources.getText(R.string.registration_accept_tos_and_pp_key_pp_text)
        val txt5 = resources.getText(R.string.registration_accept_tos_and_pp_key_end_text)

        // The five string resources are joined into one line. The second and fourth become links
        // with the #tos and #pp fragments, which shouldOverrideUrlLoading catches, and the &nbsp;
        // entities keep the spaces between the pieces.
        html += txt1.toString() + "&nbsp;<font color=#86332c><b><a href=\"file://localhost/#tos\"><font-color:#86332c>" + txt2 + "</a></b></font>&nbsp;" + txt3 + "&nbsp;<font color=#86332c><b><a href=\"file://localhost/#pp\"><font-color:#86332c>" + txt4 + "</a></b></font>&nbsp;" + txt5

        wv.loadDataWithBaseURL("localhost", html, "text/html", "UTF-8", "");
    }

    override fun onResume() {
        super.onResume()
        // Puts the spinner back on the blank entry, so the same source can be picked again after
        // returning from the picker. If this fires onItemSelected with position 0, that only hides
        // the photo hint.
        spinner.setSelection(0, false)
    }

    /**
     * Positions 1 and 2 start ImagePicker with an 800 KB compression limit, and its result comes
     * back through onActivityResult. Position 3 writes the placeholder, and position 0 only hides
     * the hint.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        toggleHintForPhoto(false)
        when(position) {
            1-> ImagePicker.with(this)      // Image capture
                .cameraOnly()
                .compress(800)
                .start()
            2-> ImagePicker.with(this)      //Image Picker from Gallery
                .galleryOnly()
                .compress(800)
                .start()
            3-> noPicture();
        }
    }

    private fun noPicture() {
        // Writes the placeholder into profileImageFile as a JPEG at quality 90, so validate finds a file
        // there. A failed write is ignored, and the photo hint then appears on submit.
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar_placeholder)
        val scaledBitmap = ImageHelper.scaleImage(bitmap, 600, 600)
        try {
            val out = FileOutputStream(profileImageFile)
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.close()
        } catch (ignored: Exception) { }
        // The flag is set even if the write failed; the placeholder preview is loaded straight
        // from the bitmap, not from the file.
        noPicture = true
        PrefsHelper.setProfileImageStamp(this)
        GlideApp.with(avatarIv).load(scaledBitmap).into(avatarIv)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a null file, leaves profileImageFile and noPicture unchanged.
        if(resultCode == RESULT_OK) {
            val file = ImagePicker.getFile(data)
            if(file!=null) { // Handle the Image
                try {
                    // Overwrites any earlier pick, so profileImageFile always holds the latest choice; its time
                    // keys the preview, which Glide would otherwise answer from its cache.
                    file.copyTo(profileImageFile, true)
                } catch (ignored: Exception) { }
                Glide.with(this).load(profileImageFile).signature(ObjectKey(profileImageFile.lastModified())).into(avatarIv)
                // From here on, register uploads profileImageFile.
                noPicture = false
                PrefsHelper.setProfileImageStamp(this, -1)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    /**
     * With true, shows the photo hint, raises it with the photo area and spinner, and scrolls the
     * form to the top. With false, hides it and resets the elevations.
     */
    private fun toggleHintForPhoto(value : Boolean) {
        if(value) {
            photoView.visibility = View.VISIBLE
            photoBackground.elevation = highlighted
            photoView.elevation = highlighted
            spinner.elevation = highlighted
            scrollView.smoothScrollTo(0, 0)
        } else {
            photoView.visibility = View.INVISIBLE
            photoBackground.elevation = nonHighlighted
            photoView.elevation = nonHighlighted
            spinner.elevation = nonHighlighted
        }
    }


    /**
     * Works the same way for both name fields together. Like the photo hint, it scrolls to the top
     * when shown.
     */
    private fun toggleHintForName(value : Boolean) {
        if(value) {
            namesView.visibility = View.VISIBLE
            namesView.elevation = highlighted
            _firstNameText.elevation = highlighted
            _lastNameText.elevation = highlighted
            scrollView.smoothScrollTo(0, 0)
        } else {
            namesView.visibility = View.INVISIBLE
            namesView.elevation = nonHighlighted
            _firstNameText.elevation = nonHighlighted
            _lastNameText.elevation = nonHighlighted
        }
    }

    /**
     * Shows or hides the email hint and elevation, without scrolling.
     */
    private fun toggleHintForEmail(value : Boolean) {
        if(value) {
            emailView.visibility = View.VISIBLE
            emailView.elevation = highlighted
            _emailText.elevation = highlighted
        } else {
            emailView.visibility = View.INVISIBLE
            emailView.elevation = nonHighlighted
            _emailText.elevation = nonHighlighted
        }
    }

    /**
     * Shows or hides the hint for a missing or too-short password.
     */
    private fun toggleHintForEmptyPassword(value : Boolean) {
        if(value) {
            passwordView.visibility = View.VISIBLE
            passwordView.elevation = highlighted
            _passwordText.elevation = highlighted
        } else {
            passwordView.visibility = View.INVISIBLE
            passwordView.elevation = nonHighlighted
            _passwordText.elevation = nonHighlighted
        }
    }
    /**
     * Does not set the hint text. It relies on toggleHintForPasswordWeakness(false) having put
     * back the mismatch message, which validate always does before it can reach the weakness
     * check.
     */
    private fun toggleHintForPasswordRepeat(value : Boolean) {
        if(value) {
            repeatView.visibility = View.VISIBLE
            repeatView.elevation = highlighted
            _passwordRepeatText.elevation = highlighted
        } else {
            repeatView.visibility = View.INVISIBLE
            repeatView.elevation = nonHighlighted
            _passwordRepeatText.elevation = nonHighlighted
        }
    }

    /**
     * Shares repeatView and tvRepeatTextHint with the repeat hint. Showing it swaps in the
     * weak-password text, and hiding it puts the mismatch text back so the repeat hint reads
     * correctly next time.
     */
    private fun toggleHintForPasswordWeakness(value : Boolean) {
        if(value) {
            repeatView.visibility = View.VISIBLE
            repeatView.elevation = highlighted
            _passwordRepeatText.elevation = highlighted

            findViewById<TextView>(R.id.tvRepeatTextHint).text = getString(R.string.password_change_weak)
        } else {
            repeatView.visibility = View.INVISIBLE
            repeatView.elevation = nonHighlighted
            _passwordRepeatText.elevation = nonHighlighted

            findViewById<TextView>(R.id.tvRepeatTextHint).text = this.getString(R.string.registration_password_match_error)
        }
    }

    private fun validate() {
        // The keyboard is hidden first so that any hint shown below is not covered.
        ViewHelper.hideSoftKeyboard(this)
        valid = false
        email = _emailText.text.toString()
        firstName = _firstNameText.text.toString()
        lastName = _lastNameText.text.toString()
        // Only the password is trimmed. For example, "abcde " in both fields compares "abcde" with
        // "abcde " and fails the repeat check.
        password = _passwordText.text.toString().trim()
        val passwordRepeat = _passwordRepeatText.text.toString()

        // Any file at profileImageFile counts as a chosen photo. This includes the placeholder written by
        // noPicture and an image left from an earlier run, since filesDir persists.
        if(!profileImageFile.exists()) {
            toggleHintForPhoto(true)
            return
        }
        toggleHintForPhoto(false)

        // Names shorter than 3 characters fail; for example, "Al" shows the names hint and stops
        // here.
        if ( firstName.isEmpty() || firstName.length < 3 ) {
            toggleHintForName(true)
            return
        } else {
            toggleHintForName(false)
        }
        if ( lastName.isEmpty() || lastName.length < 3 ) {
            toggleHintForName(true)
            return
        } else {
            toggleHintForName(false)
        }
        // The whole string must match Patterns.EMAIL_ADDRESS.
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toggleHintForEmail(true)
            return
        } else {
            toggleHintForEmail(false)
        }
        // At least 5 characters are needed after trimming; for example, "abcd" stops here.
        if (password.isEmpty() || password.length < 5) {
            toggleHintForEmptyPassword(true)
            return
        } else {
            toggleHintForEmptyPassword(false)
        }
        // Each check hides its own hint when it passes, so an earlier hint is cleared as soon as
        // that field is fixed.
        if (password != passwordRepeat) {
            toggleHintForPasswordRepeat(true)
            return
        } else {
            toggleHintForPasswordRepeat(false)
        }
        // Ordinal 0, the weakest level and shown as 1 on the strength bar, is rejected. It uses
        // the trimmed password, so surrounding spaces do not count toward strength.
        if (PasswordStrengthChecker.passwordStrength(password).ordinal <= 0) {
            toggleHintForPasswordWeakness(true)
            return
        } else {
            toggleHintForPasswordWeakness(false)
        }

        valid = true

        register(email, firstName, lastName, password)
    }

    private fun register(eMail : String, firstName : String, lastName : String, password : String) {
        // With the placeholder chosen, no image is sent, even though the file exists for the photo
        // check.
        val imageFile: File? = if(noPicture) null else profileImageFile
        // A null result is ignored. Any code other than 200 is shown as a long toast with the
        // message and the code.
        ChAppManager.registerUser(eMail, firstName, lastName, password, imageFile).observe(
            this
        ) { result ->
            result?.let {
                if(result.code != 200) {
                    Toast.makeText(this, "${result.msg} (${result.code})",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // On success, the result's msg is posted as the bearer token before the screen
                    // returns to login.
                    AuthService.getBearerToken().postValue(result.msg)
                    backToLogin()
                }
            }
        }
    }

    /**
     * Same navigation as the already-registered link: this screen finishes and LoginActivity
     * starts.
     */
    private fun backToLogin() {
        finish()
        startActivity(Intent(this@RegistrationActivity, LoginActivity::class.java))
    }
}
