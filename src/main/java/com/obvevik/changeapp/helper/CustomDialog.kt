/*
 * A dialog with no window title that shows the dialog_custom layout and a single confirm button.
 * The title, message and button label are optional string resources; any left null keeps the text
 * defined in the layout, and the button always just dismisses the dialog.
 */
package com.obvevik.changeapp.helper

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes

import com.obvevik.changeapp.R

class CustomDialog(context: Context
                            , @StringRes private val title: Int? = null
                            , @StringRes private val msg: Int? = null
                            , @StringRes private val btn: Int? = null
): Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before content is set; calling this after
        // setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
        if (title != null) {
            findViewById<TextView>(R.id.title).text = context.getString(title!!)
        }

        if (msg != null) {
            findViewById<TextView>(R.id.msg).text = context.getString(msg!!)
        }

        if (btn != null) {
            findViewById<Button>(R.id.btnConfirm).text = context.getString(btn!!)
        }

        // The click listener is set whether or not a custom label was given, so the confirm button
        // always closes the dialog and returns no result to the caller.
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            dismiss()
        }
    }
}
