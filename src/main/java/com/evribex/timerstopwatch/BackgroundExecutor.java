/*
 * Runs posted Runnables one at a time, in posting order, on a single HandlerThread started when
 * the class is first loaded.
 */
package com.evribex.timerstopwatch;

import android.os.Handler;
import android.os.HandlerThread;

final class BackgroundExecutor {

    private static final HandlerThread thread = new HandlerThread("AsyncHandler");
    private static final Handler handler;

    static {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
