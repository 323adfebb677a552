// Stand-in: the Google wrapper's listener for owned, unconfirmed purchases found at start
// (com.google.android.gms.billing.listener, the wrapper module's own type).
package com.google.android.gms.billing.listener;

import com.google.android.gms.billing.bean.GoogleIssusResult;

public interface GoogleIssusListener {
    void onSuccess(GoogleIssusResult result);
}
