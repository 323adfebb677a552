// Stand-in: the Google wrapper's consume listener (com.google.android.gms.billing.listener, the
// wrapper module's own type).
package com.google.android.gms.billing.listener;

import com.google.android.gms.billing.bean.GoogleConsumeResult;

public interface GoogleConsumeListener {
    void onSuccess(GoogleConsumeResult result);

    void onFailed(GoogleConsumeResult result);
}
