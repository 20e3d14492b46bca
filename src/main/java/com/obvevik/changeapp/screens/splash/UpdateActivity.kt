/*
 * Shows the update notes carried in the UPDATE extra and lets the user open the store listing or
 * continue to login. onCreate binds the three views, then fills the screen from the parcelled
 * UpdateResponse, or goes straight to startApp when that extra is missing.
 */
package com.obvevik.changeapp.screens.splash

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.screens.splash.data.UpdateResponse

class UpdateActivity : AppCompatActivity() {

    private lateinit var updateText: TextView
    private lateinit var btnUpdate: TextView
    private lateinit var btnLater: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updateinfos)

        updateText = findViewById(R.id.updateText)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnLater = findViewById(R.id.btnLater)

        intent?.extras?.apply {
            getParcelable<UpdateResponse>("UPDATE")?.let {
                populateUpdateScreen(it)
            } ?: run {
                startApp()
            }
        }
    }

    private fun populateUpdateScreen(update: UpdateResponse) {
        // The flag-taking fromHtml overload exists only from API 24, so older devices use the
        // deprecated single-argument form.
        updateText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(update.changeText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(update.changeText)
        }

        btnUpdate.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvevik.changeapp")))
        }

        // A breaking update hides Later, so this button cannot send the user on to login.
        btnLater.visibility = if (update.breaking)
            View.GONE
        else
            View.VISIBLE

        btnLater.setOnClickListener { startApp() }
    }

    /**
     * Finishing first takes this screen off the back stack, so pressing back from login does not
     * return here.
     */
    private fun startApp() {
        finish()
        startActivity(Intent(this, LoginActivity::class.java))
    }

}
