// Stand-in: the Google wrapper (com.platform.sdk.google.BTGoogleSDK). Sign-in: login signs in the
// Google account of this device and hands over an id token for it, "GG.<account>.<issued ms>", which
// the loopback login server reads. Billing, only as much as the SDK needs to run: there is no Play
// store here, so nothing is owned, no product is found and no purchase is paid.
package com.platform.sdk.google;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.bean.GoogleLoginResult;
import com.google.android.gms.auth.api.listener.GoogleLoginListener;
import com.google.android.gms.billing.bean.GoogleBillingResult;
import com.google.android.gms.billing.bean.GoogleConsumeResult;
import com.google.android.gms.billing.listener.GoogleBillingListener;
import com.google.android.gms.billing.listener.GoogleConsumeListener;
import com.google.android.gms.billing.listener.GoogleIssusListener;
import com.google.android.gms.billing.listener.GoogleQuerySkuDetailsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BTGoogleSDK {
    /** The Google account of this device (a test may sign in another one). */
    public static String account = "gg" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private final Map<String, String> payloads = new HashMap<>();

    public BTGoogleSDK() {
    }

    public void login(GoogleLoginListener listener) {
        listener.onSuccess(new GoogleLoginResult(0, "GG." + account + "." + System.currentTimeMillis()));
    }

    /** Signs out; the next login signs the same account in again. */
    public void logout() {
    }

    /** Nothing is owned here, so no purchase is handed to the listener. */
    public void initBillingSDK(Activity activity, List<String> inappSkus, List<String> subsSkus, GoogleIssusListener listener) {
    }

    /** No store to ask: the product is not found. */
    public void querySkuDetails(String productId, String skuType, GoogleQuerySkuDetailsListener listener) {
        listener.onFail();
    }

    /** Keeps the payload for the product; the purchase is not paid. */
    public void pay(String productId, String skuType, String developerPayload, GoogleBillingListener listener) {
        payloads.put(productId, developerPayload);
        listener.onFailed(new GoogleBillingResult(new ArrayList<Purchase>()));
    }

    public void consumePurchase(Purchase purchase, GoogleConsumeListener listener) {
        listener.onFailed(new GoogleConsumeResult(purchase));
    }

    public String readDeveloperPayload(String sku) {
        return payloads.get(sku);
    }

    public void removeCacheDeveloperPayload(String sku) {
        payloads.remove(sku);
    }
}
