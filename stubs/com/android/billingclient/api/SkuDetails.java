// Stand-in: Google Play billing's SkuDetails (com.android.billingclient.api), only the member the SDK
// uses: the currency read from the product's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getPriceCurrencyCode() {
        // Missing key gives null; Play returns "".
        return json.optString("price_currency_code", null);
    }
}
