// Stand-in for the Amazon Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

// A banner view that stays empty.
public class AdLayout extends FrameLayout implements Ad {

    private DefaultAdListener listener;
    private boolean destroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always posts onAdFailedToLoad, dropped after destroy(); the SDK requests a real ad.
     */
    public void loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onAdFailedToLoad(this, new AdError());
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
