package com.evribex.timerstopwatch;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.multidex.MultiDexApplication;

import java.util.Arrays;

public class TimersStopwatchMillenium extends MultiDexApplication {

    /**
     * Prints the throwable and logs cause, message and stack to Crashlytics; any failure while
     * reporting is swallowed.
     */
    private void reportException(Thread thread, Throwable throwable) {
        try {
            throwable.printStackTrace();

            String StackTrace = "EvriBex " + throwable.getCause() + " || " + throwable.toString() + " || " + Arrays.toString(throwable.getStackTrace());
            FirebaseCrashlytics.getInstance().log(StackTrace);

        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Lets WindowHelper.isReady() tell whether one of the app's screens is in the foreground.
        WindowHelper.register(this);
        // Replaces the default handler for every thread, and no earlier handler is called
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, caughtThrowable) -> reportException(thread, caughtThrowable));
    }
}
