// Stand-in for the Amazon Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private DefaultAdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports failure; the SDK fetches an interstitial.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(this, new AdError());
        });
    }

    // Never reached: no ad ever loads.
    public void showAd() {
    }
}
