// Stand-in for Firebase Crashlytics (not available here): log lines go to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Writes to Logcat only, so nothing reaches Crashlytics reports.
     */
    public void log(String message) {
        Log.i("Crashlytics", String.valueOf(message));
    }
}
