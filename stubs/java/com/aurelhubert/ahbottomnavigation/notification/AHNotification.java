// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation), which no registry serves:
// the badge of one tab; a null or empty text shows none.
package com.aurelhubert.ahbottomnavigation.notification;

public class AHNotification {
    public String text;
    public int textColor;
    public int backgroundColor;

    public static class Builder {
        private final AHNotification notification = new AHNotification();

        public Builder setText(String text) { notification.text = text; return this; }

        public Builder setTextColor(int color) { notification.textColor = color; return this; }

        public Builder setBackgroundColor(int color) { notification.backgroundColor = color; return this; }

        public AHNotification build() { return notification; }
    }
}
