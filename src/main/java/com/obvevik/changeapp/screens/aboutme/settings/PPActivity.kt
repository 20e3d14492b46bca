package com.obvevik.changeapp.screens.aboutme.settings

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R

class PPActivity : BaseActivity()
{
    private lateinit var wvContent : WebView
    private lateinit var tvTitleText : TextView
    private lateinit var ivBackButton : ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_layout_privacy)

        wvContent     = findViewById(R.id.webview)
        tvTitleText   = findViewById(R.id.customTitleText)
        ivBackButton  = findViewById(R.id.customBackButton)

        // The back arrow uses plain finish(), so unlike the logout screen it plays no exit
        // transition.
        findViewById<ImageView>(R.id.customBackButton).setOnClickListener{ finish() }
        tvTitleText.text = resources.getString(R.string.registration_accept_tos_and_pp_key_pp_text)

        // A transparent WebView lets the layout's own background show behind the page.
        wvContent.setBackgroundColor(Color.TRANSPARENT)
        wvContent.settings.allowFileAccess = true
        wvContent.loadUrl("file:///android_asset/html/privacy_19-09-24_SH.html")

    }
}
