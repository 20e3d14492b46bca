// Stand-in for WeekdaysPicker (com.dpro.widgets), which no registry serves: a row of seven day
// toggles in the locale's week order; days are Calendar values (SUNDAY = 1 to SATURDAY = 7).
package com.dpro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

public class WeekdaysPicker extends LinearLayout {
    private final TreeSet<Integer> selected = new TreeSet<>();
    private OnWeekdaysChangeListener listener;

    public WeekdaysPicker(Context context) { this(context, null); }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        for (int i = 0; i < 7; i++) {
            int day = (first - 1 + i) % 7 + 1;
            TextView toggle = new TextView(context);
            toggle.setText(names[day].substring(0, Math.min(2, names[day].length())));
            toggle.setGravity(Gravity.CENTER);
            toggle.setTag(day);
            toggle.setOnClickListener(v -> {
                if (!selected.remove(day)) selected.add(day);
                render();
                if (listener != null) listener.onChange(this, day, getSelectedDays());
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 8, 0, size / 8, 0);
            addView(toggle, params);
        }
        render();
    }

    /** A new mutable list of the selected days in ascending order. */
    public List<Integer> getSelectedDays() { return new ArrayList<>(selected); }

    public void setSelectedDays(List<Integer> days) {
        selected.clear();
        for (Integer day : days) if (day != null && day >= Calendar.SUNDAY && day <= Calendar.SATURDAY) selected.add(day);
        render();
    }

    public void setOnWeekdaysChangeListener(OnWeekdaysChangeListener listener) { this.listener = listener; }

    private void render() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            boolean on = selected.contains((Integer) toggle.getTag());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(on ? 0xFF333333 : 0xFFE0E0E0);
            toggle.setBackground(circle);
            toggle.setTextColor(on ? Color.WHITE : Color.BLACK);
            toggle.setSelected(on);
        }
    }
}
