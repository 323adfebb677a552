// Stand-in: the Google wrapper's consume result (com.google.android.gms.billing.bean, the wrapper
// module's own type).
package com.google.android.gms.billing.bean;

import com.android.billingclient.api.Purchase;

public class GoogleConsumeResult {
    private final Purchase purchase;

    public GoogleConsumeResult(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
