package com.platform.device.feature.listener;

/**
 * Told when the user hides or shows the notch; isHide is the new state.
 */
public interface BTNotchChangeListener {
    /**
     * Called only when the state changes, on the thread that called onResume or
     * onWindowFocusChanged.
     */
    void onChange(boolean isHide);
}
