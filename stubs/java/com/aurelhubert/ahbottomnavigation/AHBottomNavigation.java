// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation), which no registry serves:
// a row of tabs (icon and title), the current one in the accent colour, others in the inactive
// colour, each with an optional badge; a tap or setCurrentItem calls the tab-selected listener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {
    /**
     * Only ALWAYS_SHOW exists here, while the library also offers SHOW_WHEN_ACTIVE, ALWAYS_HIDE
     * and SHOW_WHEN_ACTIVE_FORCE; render never reads the state and always shows every title.
     */
    public enum TitleState { ALWAYS_SHOW }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<AHNotification> notifications = new ArrayList<>();
    private OnTabSelectedListener listener;
    private int currentItem = 0;
    private boolean colored;
    private boolean forceTint;
    private int accentColor = 0xFF333333;
    private int inactiveColor = 0xFF999999;
    private int notificationBackgroundColor = Color.RED;
    private TitleState titleState = TitleState.ALWAYS_SHOW;

    public AHBottomNavigation(Context context) { this(context, null); }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add(new AHNotification());
        render();
    }

    public void setNotification(AHNotification notification, int itemPosition) {
        notifications.set(itemPosition, notification);
        render();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) { this.listener = listener; }

    public int getCurrentItem() { return currentItem; }

    /** Selects a tab and tells the listener, as a tap does; a refused selection keeps the old tab. */
    public void setCurrentItem(int position) {
        // No range check here: a position past the last tab is still passed to the listener and
        // stored, and render then shows no tab as current. The library instead logs a warning and
        // ignores such a position.
        boolean wasSelected = position == currentItem;
        if (listener != null && !listener.onTabSelected(position, wasSelected)) return;
        currentItem = position;
        render();
    }

    public boolean isColored() { return colored; }

    public void setColored(boolean colored) { this.colored = colored; render(); }

    public boolean isForceTint() { return forceTint; }

    public void setForceTint(boolean forceTint) { this.forceTint = forceTint; render(); }

    public int getAccentColor() { return accentColor; }

    public void setAccentColor(int color) { accentColor = color; render(); }

    public int getInactiveColor() { return inactiveColor; }

    public void setInactiveColor(int color) { inactiveColor = color; render(); }

    public int getNotificationBackgroundColor() { return notificationBackgroundColor; }

    public void setNotificationBackgroundColor(int color) { notificationBackgroundColor = color; render(); }

    public TitleState getTitleState() { return titleState; }

    public void setTitleState(TitleState titleState) { this.titleState = titleState; render(); }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void render() {
        removeAllViews();
        Context context = getContext();
        if (colored && currentItem < items.size()) {
            setBackgroundColor(ContextCompat.getColor(context, items.get(currentItem).colorRes));
        }
        for (int i = 0; i < items.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            int color = colored ? Color.WHITE : (i == currentItem ? accentColor : inactiveColor);
            FrameLayout tab = new FrameLayout(context);
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.setPadding(0, dp(6), 0, dp(6));
            ImageView icon = new ImageView(context);
            Drawable drawable = ContextCompat.getDrawable(context, item.drawableRes);
            if (drawable != null && forceTint) {
                drawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
            }
            icon.setImageDrawable(drawable);
            column.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView title = new TextView(context);
            title.setText(item.titleRes);
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, i == currentItem ? 14 : 12);
            title.setSingleLine();
            column.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tab.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            AHNotification notification = notifications.get(i);
            if (notification.text != null && !notification.text.isEmpty()) {
                TextView badge = new TextView(context);
                badge.setText(notification.text);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                badge.setTextColor(notification.textColor != 0 ? notification.textColor : Color.WHITE);
                badge.setGravity(Gravity.CENTER);
                badge.setMinWidth(dp(16));
                badge.setPadding(dp(4), 0, dp(4), 0);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(dp(8));
                background.setColor(notification.backgroundColor != 0 ? notification.backgroundColor : notificationBackgroundColor);
                badge.setBackground(background);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.leftMargin = dp(20);
                params.topMargin = dp(2);
                tab.addView(badge, params);
            }
            final int position = i;
            tab.setOnClickListener(v -> setCurrentItem(position));
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
