// Stand-in: the Google wrapper's product-details listener (com.google.android.gms.billing.listener,
// the wrapper module's own type).
package com.google.android.gms.billing.listener;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface GoogleQuerySkuDetailsListener {
    void onSuccess(List<SkuDetails> skuDetailsList);

    void onFail();
}
