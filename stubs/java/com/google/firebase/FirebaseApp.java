// Stand-in for Firebase core (com.google.firebase.FirebaseApp), which no registry serves:
// initializeApp records the application context; no connection is made.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    public final Context applicationContext;

    private FirebaseApp(Context context) { applicationContext = context.getApplicationContext(); }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context);
        return instance;
    }
}
