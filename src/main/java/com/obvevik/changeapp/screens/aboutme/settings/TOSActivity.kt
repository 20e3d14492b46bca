/*
 * Shows the terms of use as an HTML page bundled in the app assets, inside a WebView under a
 * custom title bar. All views are bound in onCreate right after setContentView, because the
 * lateinit fields cannot be read before that.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R

class TOSActivity : BaseActivity() {

    private lateinit var wvContent  : WebView
    private lateinit var tvTitleText: TextView
    private lateinit var ivBackButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_layout_privacy)

        wvContent = findViewById(R.id.webview)
        tvTitleText = findViewById(R.id.customTitleText)
        ivBackButton = findViewById(R.id.customBackButton)

        // The back button only finishes this activity, which returns to whichever screen started
        // it.
        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        tvTitleText.text = resources.getString(R.string.registration_accept_tos_and_pp_key_tos_text)

        // Fully transparent, so the layout background shows behind the page.
        wvContent.setBackgroundColor(Color.TRANSPARENT)
        wvContent.settings.allowFileAccess = true
        // The page loads from the app's own assets folder, so it opens without a network
        // connection.
        wvContent.loadUrl("file:///android_asset/html/terms_of_use_19-09-24.html")
    }
}
