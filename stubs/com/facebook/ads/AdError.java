// Stand-in for the Facebook Audience Network SDK (not available here): loads no ad, reports no fill.
package com.facebook.ads;

/**
 * Carries no error code or message, unlike the SDK's AdError.
 */
public class AdError {

    AdError() {
    }
}
