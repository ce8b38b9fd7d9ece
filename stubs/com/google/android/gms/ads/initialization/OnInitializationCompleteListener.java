// Stand-in for the Google Mobile Ads SDK (not available here): loads no ad, reports no fill.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
