/*
 * Extends the platform WebView to report each vertical scroll change to an optional listener as up
 * or down.
 */
package com.branefen.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A WebView that tells a listener which way its page scrolls.
 */
public class WebView extends android.webkit.WebView {

    public interface OnScrollListener {
        void onScrollUp();

        void onScrollDown();
    }

    private OnScrollListener listener;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // t is the new top offset, so a larger value means the page moved further down. A
            // change where t equals oldt, such as a horizontal-only scroll, calls neither method.
            if (t > oldt) {
                listener.onScrollDown();
            } else if (t < oldt) {
                listener.onScrollUp();
            }
        }
    }
}
