/*
 * Hosts the preference screen as a fragment and reacts to changes in the default
 * SharedPreferences. It copies the push-notification switch into ChApp.PUSH_ENABLED and shows a
 * short toast. While it exists, it also listens for a logout broadcast, which clears the stored
 * bearer token and the AuthService tokens and opens LoginActivity. Both listeners are registered
 * in onCreate and removed in onDestroy. The nested fragment fills in the version title and a
 * reminder summary built from PrefsHelper.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.widget.Toast

import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.R
import com.obvevik.changeapp.auth.AuthService
import com.obvevik.changeapp.auth.LoginActivity
import com.obvevik.changeapp.helper.PrefsHelper

import java.util.Calendar
import java.util.Locale

class SettingsActivity : PreferenceActivity(), OnSharedPreferenceChangeListener {

    private lateinit var logoutReceiver: BroadcastReceiver

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {

        val entry = when(key) {

            "pref_enable_push_notifications" -> {
                // A missing value reads as true. Any other key yields an empty entry and no toast.
                if (sharedPreferences.getBoolean(key, true)) {
                    ChApp.PUSH_ENABLED = true
                    "aktiviert"
                } else {
                    ChApp.PUSH_ENABLED = false
                    "deaktiviert"
                }
            }
            else -> ""
        }

        if (entry != "")
            Toast.makeText(this,"Push-Nachrichten sind $entry.", Toast.LENGTH_SHORT).show()

    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored.
        try { unregisterReceiver(logoutReceiver)
        } catch (ex: IllegalArgumentException) {  }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        sp.registerOnSharedPreferenceChangeListener(this)
        intentFilter.addAction("com.obvevik.changeapp.SETTINGS_LOGOUT")
        logoutReceiver = bcReceiver()
        registerReceiver(logoutReceiver, intentFilter)
        fragmentManager.beginTransaction().replace(android.R.id.content, PrefsFragment()).commit()
    }

    private fun bcReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                logout()
            }
        }
    }

    fun logout()
    {
        PrefsHelper.setBearerToken(this,"")
        AuthService.bearerToken.postValue(null)
        AuthService.jwtToken.postValue(null)
        val login = Intent (applicationContext, LoginActivity::class.java)
        // finish runs before startActivity. FLAG_ACTIVITY_CLEAR_TOP brings an existing
        // LoginActivity in the task to the top and drops the activities above it.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        startActivity(login)
    }

    class PrefsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
            findPreference("versionInfo")?.title = "Version 1.9.1-R Build: 98 "
        }

        override fun onStart() {
            super.onStart()
            // The summary is rebuilt on every onStart, so it shows the stored reminder again
            // whenever the fragment comes back into view.
            findPreference("reminder")?.summary = buildSummary()
        }

        private fun buildSummary(): String {
            if (!PrefsHelper.getReminderEnabled(activity)) return ""
            val values = PrefsHelper.getReminderValues(activity)
            val days = Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())
            // getDisplayNames maps each short name to its day number. Inverting the map turns
            // numbers into names, so 2 looks up the local short name for Monday.
            val dayMap = days.keys.associate { Pair(days[it], it) }
            val sb = StringBuilder()
                    .append("%02d".format(values.hour))
                    .append(":")
                    .append("%02d".format(values.minute))
                    .append(" ")
                    .append(getString(R.string.reminder_uhr))
                    .append(" ")
                    .append(getString(R.string.reminder_an))
                    .append(" ")
            // Each day adds its name and a space, so the summary ends with a space, and a number
            // missing from dayMap appends null. For example, 7:05 on days [2, 6] gives 07:05, the
            // two resource words, then the short names for Monday and Friday.
            for (day in values.days) { sb.append("${dayMap[day]} ") }
            return sb.toString()
        }
    }
}
