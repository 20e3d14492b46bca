/*
 * Robolectric tests of SetReminderActivity, checked through the reminder values stored by
 * PrefsHelper and through the shadows of AlarmManager and NotificationManager. A test opens the
 * screen, toggles days on the WeekdaysPicker and presses apply, then reads back the stored days,
 * time and text and the scheduled repeating alarm. Firing the alarm's PendingIntent and idling the
 * main looper lets the notification path run before the posted notifications are counted.
 */
package com.obvevik.changeapp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TimePicker
import com.dpro.widgets.WeekdaysPicker
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.settings.SetReminderActivity
import com.obvevik.changeapp.screens.aboutme.settings.data.ReminderValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The reminder: days, time and text chosen and stored, the daily alarm set and cancelled, the notification on chosen days. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read fetches the shadow of the current system service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Finds the day button by its tag, which must equal the Calendar day constant, and first
     * throws if no child matches. A click toggles the day, so a call flips its state rather than
     * setting it.
     */
    private fun SetReminderActivity.toggleDay(day: Int) =
            findViewById<WeekdaysPicker>(R.id.dayPicker).let { p -> (0 until p.childCount).map { p.getChildAt(it) }.first { it.tag == day }.performClick() }

    /**
     * Pressing apply must finish the screen, which is taken as the sign that the values were
     * accepted.
     */
    private fun SetReminderActivity.apply() {
        findViewById<View>(R.id.applyButton).performClick()
        assertTrue(isFinishing)
    }

    @Test fun chosenDaysAndTimeAreStoredAndTheDailyAlarmSetAndCancelled() {
        val set = TestSupport.start(SetReminderActivity::class.java)
        assertTrue(set.findViewById<Switch>(R.id.toggleReminder).isChecked)   // on by default
        set.findViewById<TimePicker>(R.id.timePicker).apply { currentHour = 7; currentMinute = 30 }
        for (day in listOf(Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SUNDAY)) set.toggleDay(day)
        set.findViewById<EditText>(R.id.freeText).setText("Zeit zum Üben")
        set.apply()

        // The screen starts with Monday to Friday chosen (see applyIsOffWithoutADay). Toggling
        // Tuesday to Friday leaves Monday, and toggling Sunday adds it, giving Monday and Sunday
        // at 7:30.
        assertEquals(ReminderValues(7, 30, arrayListOf(Calendar.MONDAY, Calendar.SUNDAY)), PrefsHelper.getReminderValues(app))
        assertEquals("Zeit zum Üben", PrefsHelper.getReminderText(app))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(7, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // The first trigger is the next 7:30, strictly later than now and at most one day away.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY)

        val off = TestSupport.start(SetReminderActivity::class.java)
        assertEquals("Zeit zum Üben", off.findViewById<EditText>(R.id.freeText).text.toString())
        off.findViewById<Switch>(R.id.toggleReminder).performClick()
        assertFalse(PrefsHelper.getReminderEnabled(app))   // stored at once
        off.findViewById<EditText>(R.id.freeText).setText("")
        off.apply()
        // Applying with the switch off leaves no alarm, and an emptied text is stored as the
        // default text.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(app.getString(R.string.reminder_text_default), PrefsHelper.getReminderText(app))
    }

    @Test fun switchedOffAndLeftWithBackTheAlarmIsCancelled() {
        PrefsHelper.setReminderValues(app, ReminderValues(9, 0, arrayListOf(Calendar.MONDAY)))
        TestSupport.start(SetReminderActivity::class.java).apply()
        assertNotNull(alarms.peekNextScheduledAlarm())
        val off = TestSupport.start(SetReminderActivity::class.java)
        off.findViewById<Switch>(R.id.toggleReminder).performClick()
        // Leaving with back also applies the switched-off state: the flag stays false and the
        // alarm is gone.
        off.onBackPressed()
        assertFalse(PrefsHelper.getReminderEnabled(app))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun applyIsOffWithoutADay() {
        val set = TestSupport.start(SetReminderActivity::class.java)
        // Toggling all five default days clears the selection and disables apply; any one day,
        // here Saturday, enables it again.
        for (day in Calendar.MONDAY..Calendar.FRIDAY) set.toggleDay(day)
        assertFalse(set.findViewById<View>(R.id.applyButton).isEnabled)
        set.toggleDay(Calendar.SATURDAY)
        assertTrue(set.findViewById<View>(R.id.applyButton).isEnabled)
    }

    /** The alarm SetReminderActivity sets for [day] alone, fired. */
    private fun fireFor(day: Int) {
        PrefsHelper.setReminderValues(app, ReminderValues(9, 0, arrayListOf(day)))
        PrefsHelper.setReminderText(app, "Heute üben")
        TestSupport.start(SetReminderActivity::class.java).apply()
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        // Idling the main looper runs what the send queued, so the notification exists before it
        // is looked for.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theAlarmNotifiesOnAChosenDayOnly() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so today % 7 + 1 is the next day:
        // Saturday 7 gives 1, and Tuesday 3 gives 4.
        fireFor(today % 7 + 1)   // tomorrow only
        assertEquals(0, notifications.allNotifications.size)
        fireFor(today)
        // Firing on the chosen day posts exactly one notification, and it carries the stored text.
        val posted = notifications.allNotifications.single()
        assertEquals("Heute üben", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
