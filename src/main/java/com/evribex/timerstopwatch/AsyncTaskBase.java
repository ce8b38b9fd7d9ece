/*
 * Runs doInBackground on BackgroundExecutor's thread, then posts its result through a Handler on
 * the main looper so onPostExecute runs on the main thread. onPostExecute does nothing unless it
 * is overridden.
 */
package com.evribex.timerstopwatch;

import android.os.Handler;
import android.os.Looper;

/**
 * A small background task: doInBackground runs on BackgroundExecutor's thread, then onPostExecute
 * runs on the main thread with its result.
 */
abstract class AsyncTaskBase<Params, Result> {

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        BackgroundExecutor.post(() -> {
            final Result result = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        });
    }
}
