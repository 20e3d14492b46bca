// Stand-in for WeekdaysPicker (com.dpro.widgets), which no registry serves: told of each change
// of the selected days (Calendar.SUNDAY = 1 to Calendar.SATURDAY = 7).
package com.dpro.widgets;

import android.view.View;

import java.util.List;

public interface OnWeekdaysChangeListener {
    void onChange(View view, int clickedDayOfWeek, List<Integer> selectedDays);
}
