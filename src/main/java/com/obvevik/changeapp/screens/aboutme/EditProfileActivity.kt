/*
 * Lets the signed-in user change their first and last name. onCreate fills both fields from
 * ChAppManager.currentUser, and the save button compares the edited text with the stored names.
 * Unchanged names just close the screen. Changed names start ChAppManager.updateProfile on a
 * background thread through doAsync, and the screen closes straight away without waiting for the
 * result.
 */
package com.obvevik.changeapp.screens.aboutme

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager
import org.jetbrains.anko.doAsync

class EditProfileActivity : BaseActivity() {

    private lateinit var saveProfileButton : Button
    private lateinit var newFirstNameTextView : TextView
    private lateinit var newLastNameTextView : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        saveProfileButton = findViewById(R.id.saveProfileButton)
        newFirstNameTextView = findViewById(R.id.firstName)
        newLastNameTextView = findViewById(R.id.lastName)
        saveProfileButton.setOnClickListener {
            val contractUser = ChAppManager.currentUser
            // With no current user the button does nothing and the screen stays open.
            if (contractUser != null) {
                val newFirstName = newFirstNameTextView.text.toString()
                val newLastName = newLastNameTextView.text.toString()
                if (newFirstName == contractUser.firstName && newLastName == contractUser.lastName) {
                    finishAfterTransition()
                } else {
                    doAsync {
                        ChAppManager.updateProfile(newFirstName, newLastName, null)
                    }
                    finishAfterTransition()
                }
            }
        }
        ChAppManager.currentUser?.let { contractUser ->
            newFirstNameTextView.text = contractUser.firstName
            newLastNameTextView.text = contractUser.lastName
        }
    }
}
