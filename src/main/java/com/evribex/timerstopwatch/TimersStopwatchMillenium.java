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
        // Reports first, then hands the throwable on to the earlier default handler, which ends the
        // process and lets Crashlytics record the crash with the logged line.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, caughtThrowable) -> {
            reportException(thread, caughtThrowable);
            if (previousHandler != null) previousHandler.uncaughtException(thread, caughtThrowable);
        });
    }
}
