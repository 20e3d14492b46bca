/*
 * Schedules and cancels a daily repeating alarm that broadcasts a prebuilt reminder notification
 * to ReminderReceiver. Subclasses supply hour, minute and selected days; prepareReminder turns
 * them into the next trigger time and registers the alarm. Scheduling and cancelling share one
 * broadcast PendingIntent, so cancelReminder stops what prepareReminder set.
 */
package com.obvevik.changeapp

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.settings.ReminderReceiver
import com.obvevik.changeapp.screens.splash.SplashScreenActivity
import java.io.Serializable
import java.util.Calendar

abstract class SchedulingActivity : BaseActivity() {

  /**
   * Set in onCreate; calling prepareReminder or cancelReminder earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var alarmManager: AlarmManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
  }

  protected fun prepareReminder() {
    val calendar = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, getHour())
      set(Calendar.MINUTE, getMinute())
      set(Calendar.SECOND, 0)
    }
    // Example: at 09:00 with a 07:30 setting, today's 07:30 is past by far more than 2000 ms, so
    // the first trigger moves to tomorrow at 07:30.
    val current = System.currentTimeMillis()
    // The reminder time has already passed today, so start tomorrow
    if (current - calendar.timeInMillis > 2000) {
      // Adding to DAY_OF_WEEK advances the date by one day, rolling over month and year.
      calendar.add(Calendar.DAY_OF_WEEK, 1)
    }
    scheduleReminder(calendar.timeInMillis)
  }

  private fun scheduleReminder(time: Long) {
    val notif = createReminderNotification()
    val pendingIntent = createAlarmIntent(notif)
    // Repeats every INTERVAL_DAY; the selected days only travel in the intent and are not applied
    // here.
    alarmManager.setRepeating(
      AlarmManager.RTC_WAKEUP,
      time,
      AlarmManager.INTERVAL_DAY,
      pendingIntent
    )
  }

  protected fun cancelReminder() {
    val pendingIntent = createAlarmIntent()
    alarmManager.cancel(pendingIntent)
  }

  /**
   * cancelReminder passes no notification; the intent still matches because PendingIntent matching
   * ignores extras, and FLAG_UPDATE_CURRENT replaces the stored extras.
   */
  private fun createAlarmIntent(notification: Notification? = null): PendingIntent {
    val notifyIntent = Intent("$packageName.REMINDER").apply {
      setClass(this@SchedulingActivity, ReminderReceiver::class.java)
      putExtra("NOTIF_ID", notification?.hashCode() as Serializable?)
      putExtra("NOTIF", notification)
      putIntegerArrayListExtra("SELECTED_DAYS", getSelectedDays())
    }
    return PendingIntent.getBroadcast(
      applicationContext,
      404,
      notifyIntent,
      PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  private fun createReminderNotification(): Notification {
    val resultIntent = Intent(this, SplashScreenActivity::class.java)

    val resultPendingIntent: PendingIntent =
      PendingIntent.getActivity(this, 1, resultIntent, 0)

    // The package name serves as the channel id, and the stored reminder text fills both the
    // collapsed and expanded text.
    val builder = NotificationCompat.Builder(this, packageName)
      .setSmallIcon(R.drawable.logo)
      .setContentIntent(resultPendingIntent)
      .setContentText(PrefsHelper.getReminderText(this))
      .setStyle(NotificationCompat.BigTextStyle().bigText(PrefsHelper.getReminderText(this)))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setAutoCancel(true)

    return builder.build()
  }

  /**
   * Read by prepareReminder as HOUR_OF_DAY and MINUTE.
   */
  protected abstract fun getHour(): Int

  protected abstract fun getMinute(): Int

  protected abstract fun getSelectedDays(): ArrayList<Int>
}
