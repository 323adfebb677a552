// Stand-in: the Google wrapper's purchase result (com.google.android.gms.billing.bean, the wrapper
// module's own type): the purchases a purchase flow returned.
package com.google.android.gms.billing.bean;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class GoogleBillingResult {
    private final List<Purchase> purchases;

    public GoogleBillingResult(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
