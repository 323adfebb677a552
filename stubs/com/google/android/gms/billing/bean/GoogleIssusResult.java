// Stand-in: the Google wrapper's owned-purchase result (com.google.android.gms.billing.bean, the
// wrapper module's own type).
package com.google.android.gms.billing.bean;

import com.android.billingclient.api.Purchase;

public class GoogleIssusResult {
    private final Purchase purchase;

    public GoogleIssusResult(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
