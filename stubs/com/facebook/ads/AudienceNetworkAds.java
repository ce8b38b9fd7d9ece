// Stand-in for the Facebook Audience Network SDK (not available here): loads no ad, reports no fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /**
     * Does nothing in this stub, where the SDK starts its initialization.
     */
    public static void initialize(Context context) {
    }
}
