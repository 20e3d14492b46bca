/*
 * Shows a screen with the shared title bar and a button that asks ChAppManager to delete the
 * account. A true result calls logout, and a null or false result shows a long error toast
 * instead. The result is observed with this activity as lifecycle owner, so updates are delivered
 * only while it is active.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.obvevik.changeapp.BaseActivity
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.ChAppManager

class DeleteAccountActivity: BaseActivity(){

    private lateinit var deleteProfileButton: Button
    private lateinit var customTitleTextView : TextView
    private lateinit var customBackButton : ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)


        // register inflated views
        deleteProfileButton = findViewById<Button>(R.id.deleteProfileButton)
        customTitleTextView = findViewById<TextView>(R.id.customTitleText)
        customTitleTextView.text = this.resources.getString(R.string.profile_delete)
        customBackButton = findViewById<ImageView>(R.id.customBackButton)
        customBackButton.setOnClickListener {
            this.finishAfterTransition()
        }

        deleteProfileButton.setOnClickListener {
            //delete profile:
            ChAppManager.deleteAccount().observe(this, androidx.lifecycle.Observer { hasSuccess ->
                if (hasSuccess != null && hasSuccess) {
                    logout()
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.generic_error_loading_data),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }
}
