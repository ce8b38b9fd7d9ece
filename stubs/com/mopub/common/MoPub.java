// Stand-in for the MoPub SDK (not available here): loads no ad, reports no fill.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    private MoPub() {
    }

    // Reports completion later on the main thread, as the real SDK does.
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (listener == null) return;
        // Context and configuration are ignored, and nothing is set up before completion.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}
