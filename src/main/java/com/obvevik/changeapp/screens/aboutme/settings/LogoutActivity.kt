/*
 * Shows a logout screen whose title comes from a string resource; the back arrow closes it with
 * its exit transition, and the button calls the inherited logout().
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R

class LogoutActivity : BaseActivity()
{
    private lateinit var logoutButton: Button
    private lateinit var titleText: TextView
    private lateinit var backButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)

        logoutButton = findViewById(R.id.button)

        titleText = findViewById(R.id.customTitleText)
        titleText.text = resources.getString(R.string.profile_logout)

        backButton = findViewById(R.id.customBackButton)
        backButton.setOnClickListener {  finishAfterTransition() }

        // The button only calls logout(); what logging out clears is up to that inherited method.
        logoutButton.setOnClickListener { logout() }
    }
}
