// Stand-in for the Batch SDK (com.batch.android), which no registry serves: records its
// configuration, the started activities, the last intent, the user identifier and the push
// settings it is given, in memory; nothing is sent.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {
    public static Config config;
    public static int startedActivities;
    public static Intent lastIntent;

    private Batch() {}

    public static void setConfig(Config config) { Batch.config = config; }

    public static synchronized void onStart(Activity activity) { startedActivities++; }

    public static synchronized void onStop(Activity activity) { startedActivities = Math.max(0, startedActivities - 1); }

    public static void onNewIntent(Activity activity, Intent intent) { lastIntent = intent; }

    public static final class User {
        public static String identifier;

        public static Editor editor() { return new Editor(); }

        public static final class Editor {
            private String identifier;

            public Editor setIdentifier(String identifier) { this.identifier = identifier; return this; }

            public void save() { User.identifier = identifier; }
        }
    }

    public static final class Push {
        public static int smallIconResourceId;
        public static int notificationsColor;
        public static BatchNotificationInterceptor notificationInterceptor;

        public static void setSmallIconResourceId(int id) { smallIconResourceId = id; }

        public static void setNotificationsColor(int color) { notificationsColor = color; }

        public static void setNotificationInterceptor(BatchNotificationInterceptor interceptor) { notificationInterceptor = interceptor; }
    }
}
