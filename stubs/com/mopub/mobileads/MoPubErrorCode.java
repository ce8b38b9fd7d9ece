// Stand-in for the MoPub SDK (not available here): loads no ad, reports no fill.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * This stub has only NO_FILL, where the SDK has many codes.
     */
    NO_FILL
}
