/*
 * Screen where the user enters an activation code. The button is enabled only for six characters
 * while no lockout runs. A click shows a blur overlay and asks ActivationCodeViewModel to redeem
 * the code. The observer then either stores the customer, push keys, code and time through
 * PrefsHelper and opens RegistrationActivity, or calls onFailure. onFailure locks the button for a
 * countdown that grows ten seconds with every failure. An ARG_CODE extra prefills the field.
 */
package com.obvevik.changeapp.screens.public_

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jakewharton.rxbinding3.widget.textChanges
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.RegistrationActivity
import com.obvevik.changeapp.helper.PrefsHelper

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import io.reactivex.disposables.CompositeDisposable

class PublicActivity : AppCompatActivity() {

    private val disposable = CompositeDisposable()
    private lateinit var viewModel: ActivationCodeViewModel
    private var mCode: String? = null
    /**
     * Never reset while the activity lives, so lockouts grow: 10 s, then 20 s, then 30 s.
     */
    private var errorCount = 0
    /**
     * Stops the text watcher from re-enabling the button during a countdown.
     */
    private var disabledFlag = false
    /**
     * Base lockout in milliseconds, multiplied by errorCount.
     */
    private val bruteForceInterval = 10000L

    private lateinit var redeemButton: Button
    private lateinit var codeField: EditText
    private lateinit var loadingView: BlurView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public)

        redeemButton = findViewById(R.id.redeemCodeButton)
        codeField = findViewById(R.id.codeInput)

        loadingView = findViewById(R.id.loadingView)
        setupBlurView()

        viewModel = ViewModelProviders.of(this).get(ActivationCodeViewModel::class.java)

        observeVm()

        // Appends to the existing filters, so typed letters become uppercase before the length
        // check and the request.
        codeField.filters += InputFilter.AllCaps()
        disposable.add(
            codeField.textChanges().subscribe {
                // textChanges also emits the current text on subscribe, so the button state is set
                // at once.
                redeemButton.isEnabled = it.length == 6 && !disabledFlag
            }
        )

        redeemButton.setOnClickListener {
            mCode = codeField.text.toString()
            if (mCode.isNullOrEmpty())
                return@setOnClickListener

            // A code whose length is not six counts as a failure and starts a lockout.
            if (mCode!!.length != 6)
                onFailure()
            else {
                loadingView.visibility = View.VISIBLE
                // The overlay stays up until the observer either hides it in onFailure or finishes
                // the activity.
                viewModel.redeemCode(mCode!!)
            }
        }

        val extras = intent?.extras
        // setText passes through the filters and fires textChanges, so a six-character extra
        // enables the button.
        mCode = extras?.getString("ARG_CODE")

        if (mCode != null)
            codeField.setText(mCode, TextView.BufferType.EDITABLE)
    }

    private fun observeVm() {
        viewModel.brandingInfo.observe(this, Observer { data ->
            data?.let {
                // All three ids must be non-null, so a 200 with a missing key is still treated as
                // a failure.
                if (data.responseCode == 200 && data.customerId != null && data.batchId != null && data.batchIdIOS != null)
                    brandApp(data.customerId, data.batchId, data.batchIdIOS)
                else
                    onFailure()
            }
        })
    }

    private fun brandApp(customer: String, batchId: String, batchIdIOS: String) {
        PrefsHelper.setCustomerId(this@PublicActivity, customer)
        PrefsHelper.setBatchId(this@PublicActivity, batchId)
        PrefsHelper.setBatchIdIOS(this@PublicActivity, batchIdIOS)
        // mCode holds the text captured at the last click.
        PrefsHelper.setActivationCode(this@PublicActivity, mCode)
        PrefsHelper.setActivationDate(this@PublicActivity, System.currentTimeMillis())
        // Finishing first keeps this screen off the back stack once branding is saved.
        finish()
        startActivity(Intent(this@PublicActivity, RegistrationActivity::class.java))
    }

    private fun onFailure() {
        loadingView.visibility = View.INVISIBLE
        redeemButton.isEnabled = false
        Toast.makeText(
            this@PublicActivity,
            R.string.onboarding_code_submit_error_description,
            Toast.LENGTH_LONG
        ).show()
        errorCount++
        disabledFlag = true
        // For example, the third failure locks for 30000 ms, ticking once per second.
        object : CountDownTimer(bruteForceInterval * errorCount, 1000L) {
            override fun onFinish() {
                redeemButton.text = getString(R.string.onboarding_code_submit_label)
                disabledFlag = false
                redeemButton.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                val waitingUnit = getString(R.string.onboarding_code_submit_waiting_unit)
                val waitingText = getString(R.string.onboarding_code_submit_waiting_text)

                // Integer division truncates, so 9500 ms left shows as 9.
                val timeText = "$waitingText ${millisUntilFinished / 1000} $waitingUnit"
                redeemButton.text = timeText
            }
        }.start()

    }

    /**
     * Blurs the content root behind the loading overlay, using the window background to clear each
     * frame.
     */
    private fun setupBlurView() {
        val decorView = window.decorView
        val rootView = decorView.findViewById(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background
        findViewById<BlurView>(R.id.loadingView).setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(20f)
            .setHasFixedTransformationMatrix(true)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the text-change subscription along with the activity.
        disposable.dispose()
    }

}
