/*
 * A dialog with no title bar that fills the dialog_custom layout with a German welcome title and a
 * message naming the registration fields and who sees the name and picture. Its one button closes
 * it.
 */
package com.obvevik.changeapp.helper

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.obvevik.changeapp.R

/**
 * Shown when the registration screen opens: tells what the form asks for and who sees it.
 */
class CustomDialogRegistration(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title feature has to be requested before setContentView, because window features
        // cannot change once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
        findViewById<TextView>(R.id.title).text = "Willkommen!"
        findViewById<TextView>(R.id.msg).text = "Lege jetzt dein Konto an: mit Profilbild, Vor- und Nachname, " +
                "E-Mail-Adresse und einem sicheren Passwort. Deine Kolleginnen und Kollegen sehen deinen Namen " +
                "und dein Bild; in den Einstellungen kannst du stattdessen einen Nicknamen wählen."
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { dismiss() }
    }
}
