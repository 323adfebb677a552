// Stand-in: the Google wrapper's purchase listener (com.google.android.gms.billing.listener, the
// wrapper module's own type).
package com.google.android.gms.billing.listener;

import com.google.android.gms.billing.bean.GoogleBillingResult;

public interface GoogleBillingListener {
    void onSuccess(GoogleBillingResult result);

    void onFailed(GoogleBillingResult result);
}
