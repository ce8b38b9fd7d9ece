package com.evribex.timerstopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void uncaughtExceptionIsLoggedToCrashlytics() throws InterruptedException {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(
                log -> log.msg.startsWith("EvriBex ") && log.msg.contains("IllegalStateException: boom")));
    }
}
