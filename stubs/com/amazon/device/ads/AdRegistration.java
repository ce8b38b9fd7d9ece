// Stand-in for the Amazon Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.amazon.device.ads;

public class AdRegistration {

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
    }
}
