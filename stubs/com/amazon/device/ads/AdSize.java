// Stand-in for the Amazon Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_320x50 = new AdSize();

    private AdSize() {
    }
}
