// Stand-in for Google Play Billing (not available here): nothing is ever purchased unless a test says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {

    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    private static final Set<String> purchased = Collections.synchronizedSet(new HashSet<>());

    private BillingStandIn() {
    }

    public static boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    // Only tests call this; the app never marks anything as purchased by itself.
    public static void setPurchasedForTest(String productId, boolean isPurchased) {
        if (isPurchased) purchased.add(productId);
        else purchased.remove(productId);
    }

    // Answers later on the main thread, like a real purchase dialog would.
    public static void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener) {
        // Shows no purchase screen and buys nothing; the listener only hears whether a test marked
        // the product purchased.
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(isPurchased(productId)));
    }
}
