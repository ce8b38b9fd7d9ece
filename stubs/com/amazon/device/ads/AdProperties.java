// Stand-in for the Amazon Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.amazon.device.ads;

public class AdProperties {

    private AdProperties() {
    }
}
