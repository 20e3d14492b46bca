/*
 * Receives a prebuilt Notification with its id and a list of weekday numbers, and posts it only
 * when today is one of those days.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import java.util.ArrayList
import java.util.Calendar

class ReminderReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        val id = intent?.getIntExtra("NOTIF_ID", 0) ?: 0
        val notification = intent?.getParcelableExtra<Notification>("NOTIF")
        val selectedDays = intent?.getIntegerArrayListExtra("SELECTED_DAYS") ?: ArrayList()
        // Calendar numbers the days from 1 for Sunday to 7 for Saturday. On a Monday currentDay is
        // 2, so the list [2, 4] posts and an empty list never does.
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        if(currentDay in selectedDays){
            NotificationManagerCompat
                .from(context!!).apply {
                // A missing NOTIF extra leaves notification null, and nothing is posted.
                notification?.also{ notify(id, it) }
            }
        }
    }
}
