// Stand-in for the Batch SDK (com.batch.android), which no registry serves: lets the app adjust
// or drop (null) the notification built for a push.
package com.batch.android;

import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public abstract class BatchNotificationInterceptor {
    public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context,
            NotificationCompat.Builder defaultBuilder, Bundle pushIntentExtras, int notificationId) {
        return defaultBuilder;
    }
}
