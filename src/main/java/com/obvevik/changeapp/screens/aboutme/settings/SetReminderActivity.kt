/*
 * Edits the stored reminder. On open it fills a switch, a message field, a 24-hour time picker and
 * a weekday picker from PrefsHelper. On apply or back it writes them back and schedules or cancels
 * the reminder. Scheduling belongs to the SchedulingActivity parent, and this class supplies the
 * getHour, getMinute and getSelectedDays overrides for it. The switch also saves its state the
 * moment it flips, separately from apply.
 */
package com.obvevik.changeapp.screens.aboutme.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.dpro.widgets.OnWeekdaysChangeListener
import com.dpro.widgets.WeekdaysPicker
import com.obvevik.changeapp.R
import com.obvevik.changeapp.SchedulingActivity
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.screens.aboutme.settings.data.ReminderValues

import java.util.ArrayList
import java.util.Calendar

class SetReminderActivity : SchedulingActivity(), CompoundButton.OnCheckedChangeListener {

    private lateinit var toggle         : Switch
    private lateinit var msgField       : EditText
    private lateinit var timePicker     : TimePicker
    private lateinit var dayPicker      : WeekdaysPicker
    private lateinit var applyButton    : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder)

        val titleText = findViewById<TextView>(R.id.customTitleText)
        val backButton = findViewById<ImageView>(R.id.customBackButton)

        titleText.text = resources.getString(R.string.set_reminder)
        // The back arrow applies changes too, so leaving this way saves the form instead of
        // dropping it.
        backButton.setOnClickListener {  applyChanges() }

        toggle      = findViewById(R.id.toggleReminder)
        msgField    = findViewById(R.id.freeText)
        timePicker  = findViewById(R.id.timePicker)
        dayPicker   = findViewById(R.id.dayPicker)
        applyButton = findViewById(R.id.applyButton)

        val reminderValues = PrefsHelper.getReminderValues(this)

            timePicker.setIs24HourView(true)
            timePicker.currentHour      = reminderValues.hour
            timePicker.currentMinute    = reminderValues.minute
            dayPicker.selectedDays      = reminderValues.days.toList()
            toggle.isChecked            = PrefsHelper.getReminderEnabled(this)
            // The listener is registered only after isChecked is restored, so restoring the saved
            // state does not fire onCheckedChanged and rewrite the flag or cancel the alarm.
            toggle.setOnCheckedChangeListener(this)
            msgField.setText(PrefsHelper.getReminderText(this), TextView.BufferType.EDITABLE)

        applyButton.setOnClickListener { applyChanges() }

        dayPicker.setOnWeekdaysChangeListener(object : OnWeekdaysChangeListener {
            override fun onChange(view: View?, clickedDayOfWeek: Int, selectedDays: List<Int>?) {
                // Apply stays disabled while no weekday is selected, including when the listener
                // reports a null list.
                applyButton.isEnabled = !(selectedDays.isNullOrEmpty())
            }
        })
    }

    private fun applyChanges() {
        // A blank field stores the default reminder text, so the text saved here is never empty.
        val msg = if (msgField.text.isEmpty()) { getString(R.string.reminder_text_default) } else { msgField.text.toString() }
        val reminderValues = ReminderValues(
            getHour(),
            getMinute(),
            getSelectedDays()
        )
        PrefsHelper.setReminderText(this, msg)
        PrefsHelper.setReminderValues(this, reminderValues)

        // The text and time values are already stored at this point. The switch then decides
        // whether the alarm is scheduled or cancelled, and the flag is written to match.
        if (toggle.isChecked) {
            PrefsHelper.setReminderEnabled(this, true)
            prepareReminder()
        } else {
            PrefsHelper.setReminderEnabled(this, false)
            cancelReminder()
        }
        finishAfterTransition()
    }

    /**
     * Persists the toggle immediately, before the rest is applied. Switching off cancels the alarm
     * at once too, so leaving without apply leaves none behind the stored flag.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefsHelper.setReminderEnabled(this, isChecked)
        if (!isChecked) cancelReminder()
    }

    override fun getHour(): Int = timePicker.currentHour

    override fun getMinute(): Int = timePicker.currentMinute

    override fun getSelectedDays(): ArrayList<Int> {
        val days = dayPicker.selectedDays
        if (days != null && days.isNotEmpty()) {
            // When Sunday comes first, it moves to the end and the other days keep their order.
            // With Calendar.SUNDAY as 1, [1, 2, 6] becomes [2, 6, 1], while [2, 6] is returned
            // unchanged.
            val firstDay = days.first()
            if (firstDay == Calendar.SUNDAY) {
                days.removeAt(0)
                days.add(Calendar.SUNDAY)
            }
        }
        return ArrayList(days)
    }
}
