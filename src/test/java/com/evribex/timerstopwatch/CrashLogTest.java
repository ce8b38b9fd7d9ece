/*
 * Checks the app's handler for uncaught exceptions. A crash on any thread must leave a log line
 * under the Crashlytics tag that starts with "EvriBex " and names the exception. The exception
 * must then be passed on to whatever default handler was in place when the Application's onCreate
 * ran. The second test installs a recording handler first and puts the previous one back in
 * finally, so later tests keep the usual behaviour.
 */
package com.evribex.timerstopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void uncaughtExceptionIsLoggedToCrashlytics() throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join returns only after the thread has died, and the uncaught-exception handler runs
        // before that, so the log is complete when read.
        crashing.join();
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(
                log -> log.msg.startsWith("EvriBex ") && log.msg.contains("IllegalStateException: boom")));
    }

    @Test
    public void uncaughtExceptionGoesOnToThePlatformHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The handler the platform sets before the app starts, which ends the process.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
            // onCreate runs again so the app installs its handler on top of the recording one,
            // which it is expected to hand the exception to.
            RuntimeEnvironment.getApplication().onCreate();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
            assertEquals(1, handedOn.size());
            assertEquals("boom", handedOn.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
