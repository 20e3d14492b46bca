/*
 * Lets the user change their password: while the new password is typed, a progress bar and label
 * show its strength, and the send button runs local checks before any request goes out. The checks
 * are length under 5, a repeat that does not match, and the weakest strength class. They stop at
 * the first failure, and each shows its message in the single hint under the new-password fields.
 * Only input that passes all three reaches changePassword, which sends the request off the main
 * thread with the button disabled, then shows either the wrong-old-password hint or a success
 * toast followed by logout. The pending request lives in a CompositeDisposable that onDestroy
 * clears.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.PasswordStrengthChecker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChangePasswordActivity : BaseActivity() {

    private lateinit var descriptionText: TextView
    private lateinit var oldPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var repeatPassword: EditText
    private lateinit var pwStrengthVal: TextView
    private lateinit var pwStrength: ProgressBar
    private lateinit var sendButton: Button
    private lateinit var containerOld: ViewGroup
    private lateinit var containerNew: ViewGroup
    private lateinit var hintOld: TextView
    private lateinit var hintNew: TextView
    /**
     * Holds the in-flight password request so onDestroy can dispose it, and its callbacks then no
     * longer touch this screen's views.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val customTitleTextView: TextView = this.findViewById(R.id.customTitleText)
        val customBackButton: ImageView = this.findViewById(R.id.customBackButton)
        customTitleTextView.text = resources.getString(R.string.password_change)
        customBackButton.setOnClickListener {
            this.finishAfterTransition()
        }

        descriptionText = findViewById(R.id.pwDescription)
        oldPassword = findViewById(R.id.pwOld)
        newPassword = findViewById(R.id.pwNew)
        repeatPassword = findViewById(R.id.pwRepeat)
        pwStrengthVal = findViewById(R.id.pwStrengthValue)
        pwStrength = findViewById(R.id.pwStrength)
        sendButton = findViewById(R.id.btnSend)
        containerOld = findViewById(R.id.containerOld)
        containerNew = findViewById(R.id.containerNew)
        hintOld = findViewById(R.id.hintOld)
        hintNew = findViewById(R.id.hintNew)

        // Only the new-password field has a watcher, so the strength display is recomputed on each
        // of its edits; the old and repeat fields do not affect it.
        newPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null or empty text resets the bar to 0 and blanks the label, so clearing the
                // field also removes any earlier rating.
                if ((s?.length ?: 0) == 0) {
                    pwStrength.progress = 0
                    pwStrengthVal.text = ""
                } else {
                    // The bar value is the strength's ordinal plus one, so the weakest class still
                    // shows 1 and 0 stays reserved for an empty field; the label is then looked up
                    // from that progress value, not from the enum.
                    pwStrength.progress = PasswordStrengthChecker.passwordStrength(s?.toString() ?: "").ordinal + 1
                    pwStrengthVal.text = PasswordStrengthChecker.mapStrengthToText(
                        this@ChangePasswordActivity,
                        pwStrength.progress
                    )
                }
            }
        })

        sendButton.setOnClickListener {
            validate()
        }
    }

    /**
     * Returns at the first failed check, so only one new-password message shows at a time; e.g. a
     * 4-character new password shows the too-short hint whatever the repeat field holds.
     */
    private fun validate() {
        // The old password is taken exactly as typed, while the new and repeated ones are trimmed,
        // so surrounding spaces never count toward length or matching.
        val passOld: String = oldPassword.text.toString()
        val passNew: String = newPassword.text.toString().trim()
        val passRepeated: String = repeatPassword.text.toString().trim()

        // Hides any wrong-old-password hint left from an earlier failed request before checking
        // again.
        toggleWrongOldHint(false)

        if (passNew.isEmpty() || passNew.length < 5) {
            toggleBadFormatHint(true)
            return
        } else toggleBadFormatHint(false)

        if (passRepeated != passNew) {
            toggleMatchingHint(true)
            return
        } else toggleMatchingHint(false)

        // Ordinal 0 is the first and weakest class of the strength enum; e.g. a 6-character
        // password rated there passes the length and match checks but only shows the weak hint and
        // sends nothing.
        if (PasswordStrengthChecker.passwordStrength(passNew).ordinal <= 0) {
            toggleMatchingWeak(true)
        } else {
            toggleMatchingWeak(false)
            changePassword(passOld, passNew)
        }
    }

    private fun changePassword(old: String, new: String) {
        disposable.add(
            ChAppManager.changePassword(new, old)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Disables the button as soon as the request starts, so repeated taps cannot
                    // send it twice; only the failure paths enable it again, since success goes on
                    // to logout.
                    sendButton.isEnabled = false
                }
                .subscribe({
                    // Any status other than 200 is shown as a wrong old password, while errors
                    // that end the stream go to the second callback with a generic message.
                    if (it.code() != 200) {
                        toggleWrongOldHint(true)
                        sendButton.isEnabled = true
                    } else {
                        Toast.makeText(this, R.string.password_success, Toast.LENGTH_SHORT).show()
                        logout()
                    }
                }, {
                    Toast.makeText(this, R.string.password_request_error, Toast.LENGTH_SHORT).show()
                    sendButton.isEnabled = true
                })
        )
    }

    private fun toggleWrongOldHint(show: Boolean) {
        if (show) {
            containerOld.setBackgroundResource(R.drawable.registration_message_back)
            hintOld.visibility = View.VISIBLE
        } else {
            containerOld.setBackgroundResource(0)
            hintOld.visibility = View.GONE
        }
    }

    /**
     * The three new-password toggles share containerNew and hintNew, so hiding one hides whichever
     * message is showing; because validate calls them in order, a later check's message replaces
     * or clears an earlier one.
     */
    private fun toggleBadFormatHint(show: Boolean) {
        if (show) {
            containerNew.setBackgroundResource(R.drawable.registration_message_back)
            hintNew.visibility = View.VISIBLE
            hintNew.text = getString(R.string.password_too_short)
        } else {
            containerNew.setBackgroundResource(0)
            hintNew.visibility = View.GONE
        }
    }

    private fun toggleMatchingHint(show: Boolean) {
        if (show) {
            containerNew.setBackgroundResource(R.drawable.registration_message_back)
            hintNew.visibility = View.VISIBLE
            hintNew.text = getString(R.string.registration_password_match_error)
        } else {
            containerNew.setBackgroundResource(0)
            hintNew.visibility = View.GONE
        }
    }

    private fun toggleMatchingWeak(show: Boolean) {
        if (show) {
            containerNew.setBackgroundResource(R.drawable.registration_message_back)
            hintNew.visibility = View.VISIBLE
            hintNew.text = getString(R.string.password_change_weak)
        } else {
            containerNew.setBackgroundResource(0)
            hintNew.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }

}
