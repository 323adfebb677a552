package com.platform.unitils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the in-game functions (web panel, video): keeps the activity they work on and finds the
 * FrameLayout their views are laid over.
 */
public class FunctionBase {

    protected Activity activity;

    public FunctionBase(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The window's decor view when it is a FrameLayout; otherwise a FrameLayout child of it, or a
     * FrameLayout grandchild (last child first); null when there is none.
     */
    public FrameLayout getRootView() {
        // The activity must already have a window; getDecorView creates the decor if it hasn't
        // been made.
        View view = activity.getWindow().getDecorView();
        if (view instanceof FrameLayout) {
            return (FrameLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup gView = (ViewGroup) view;
            // The last child is drawn on top, so the topmost FrameLayout wins. The search goes
            // only two levels below the decor.
            for (int i = gView.getChildCount() - 1; i >= 0; i--) {
                View childView = gView.getChildAt(i);
                if (childView instanceof FrameLayout) {
                    return (FrameLayout) childView;
                }
                if (childView instanceof ViewGroup) {
                    ViewGroup cView = (ViewGroup) childView;
                    for (int j = cView.getChildCount() - 1; j >= 0; j--) {
                        if (cView.getChildAt(j) instanceof FrameLayout) {
                            return (FrameLayout) cView.getChildAt(j);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A string of spaces counts as not empty.
     */
    public boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }
}
