package com.platform.pi.util;

/**
 * 录屏开始/结束回调 (callback for screen recording starting and stopping); PIManager.startScreenRecord
 * takes it and calls nothing on it yet.
 */
public interface ScreenRecoderListener {
}
