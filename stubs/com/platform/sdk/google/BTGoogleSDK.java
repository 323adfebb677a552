// Stand-in: the Google wrapper (com.platform.sdk.google.BTGoogleSDK). Sign-in: login signs in the
// Google account of this device and hands over an id token for it, "GG.<account>.<issued ms>", which
// the loopback login server reads. Billing: no Play store here, so a purchase is not paid unless a
// test's own call marks it paid; the products are those billing was set up with; the payload of each
// product's last purchase is kept until removed, and a paid purchase whose payload is still kept comes
// back at the next initBillingSDK.
package com.platform.sdk.google;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.bean.GoogleLoginResult;
import com.google.android.gms.auth.api.listener.GoogleLoginListener;
import com.google.android.gms.billing.bean.GoogleBillingResult;
import com.google.android.gms.billing.bean.GoogleConsumeResult;
import com.google.android.gms.billing.bean.GoogleIssusResult;
import com.google.android.gms.billing.listener.GoogleBillingListener;
import com.google.android.gms.billing.listener.GoogleConsumeListener;
import com.google.android.gms.billing.listener.GoogleIssusListener;
import com.google.android.gms.billing.listener.GoogleQuerySkuDetailsListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BTGoogleSDK {
    /** The Google account of this device (a test may sign in another one). */
    public static String account = "gg" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private final Map<String, String> payloads = new HashMap<>();
    /** The products billing was set up with, and their type ("inapp" or "subs"). */
    private final Map<String, String> skuTypes = new HashMap<>();
    /** Products a test marked paid, for their next purchase. */
    private final List<String> toPay = new ArrayList<>();
    /** Each product's paid purchase not confirmed yet (its payload not removed), and those not consumed yet. */
    private final Map<String, Purchase> paid = new HashMap<>();
    private final List<Purchase> owned = new ArrayList<>();
    private String packageName;

    public BTGoogleSDK() {
    }

    public void login(GoogleLoginListener listener) {
        listener.onSuccess(new GoogleLoginResult(0, "GG." + account + "." + System.currentTimeMillis()));
    }

    /** Signs out; the next login signs the same account in again. */
    public void logout() {
    }

    /**
     * Sets billing up with the app's products and hands the listener each purchase that was paid
     * and is not confirmed yet (its payload is still kept).
     */
    public void initBillingSDK(Activity activity, List<String> inappSkus, List<String> subsSkus, GoogleIssusListener listener) {
        packageName = activity.getPackageName();
        for (String sku : inappSkus) {
            skuTypes.put(sku, "inapp");
        }
        for (String sku : subsSkus) {
            skuTypes.put(sku, "subs");
        }
        for (Purchase purchase : new ArrayList<>(paid.values())) {
            if (payloads.containsKey(purchase.getSku())) {
                listener.onSuccess(new GoogleIssusResult(purchase));
            }
        }
    }

    /** The product's details when billing was set up with it as that type; else not found. */
    public void querySkuDetails(String productId, String skuType, GoogleQuerySkuDetailsListener listener) {
        if (productId == null || skuType == null || !skuType.equals(skuTypes.get(productId))) {
            listener.onFail();
            return;
        }
        try {
            JSONObject json = new JSONObject().put("productId", productId).put("type", skuType)
                    .put("price_currency_code", currency());
            listener.onSuccess(Collections.singletonList(new SkuDetails(json.toString())));
        } catch (JSONException e) {
            listener.onFail();
        }
    }

    /** The currency of this device's country. */
    private static String currency() {
        try {
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    /** A test's own call: the next purchase of sku is paid. Nothing else pays. */
    public void markPaid(String sku) {
        toPay.add(sku);
    }

    /**
     * Keeps the payload for the product; the purchase is paid only when a test marked it so (then it
     * is owned until consumed), else it fails.
     */
    public void pay(String productId, String skuType, String developerPayload, GoogleBillingListener listener) {
        payloads.put(productId, developerPayload);
        if (!skuTypes.containsKey(productId) || !toPay.remove(productId)) {
            listener.onFailed(new GoogleBillingResult(new ArrayList<Purchase>()));
            return;
        }
        try {
            long now = System.currentTimeMillis();
            String json = new JSONObject().put("orderId", "GPA." + now + "-" + (paid.size() + 1))
                    .put("packageName", packageName).put("productId", productId).put("purchaseTime", now)
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            Purchase purchase = new Purchase(json, signature(json));
            paid.put(productId, purchase);
            owned.add(purchase);
            listener.onSuccess(new GoogleBillingResult(Collections.singletonList(purchase)));
        } catch (JSONException e) {
            listener.onFailed(new GoogleBillingResult(new ArrayList<Purchase>()));
        }
    }

    /** The store's signature of a purchase: Base64 of the SHA-256 of its JSON. */
    private static String signature(String json) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uses up an owned purchase; one not owned (or consumed already) fails. */
    public void consumePurchase(Purchase purchase, GoogleConsumeListener listener) {
        if (owned.remove(purchase)) {
            listener.onSuccess(new GoogleConsumeResult(purchase));
        } else {
            listener.onFailed(new GoogleConsumeResult(purchase));
        }
    }

    public String readDeveloperPayload(String sku) {
        return payloads.get(sku);
    }

    /** The purchase of sku is confirmed: its payload is dropped and it no longer comes back. */
    public void removeCacheDeveloperPayload(String sku) {
        payloads.remove(sku);
        paid.remove(sku);
    }
}
