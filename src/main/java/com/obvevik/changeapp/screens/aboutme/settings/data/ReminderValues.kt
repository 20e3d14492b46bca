/*
 * Holds a reminder time and a list of days, which defaults to 12:00 on Monday through Friday as
 * Calendar weekday constants.
 */
package com.obvevik.changeapp.screens.aboutme.settings.data

import java.util.Calendar

data class ReminderValues(
    val hour: Int = 12,
    val minute: Int = 0,
    val days: ArrayList<Int> = arrayListOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)
)
