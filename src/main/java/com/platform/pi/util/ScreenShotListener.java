package com.platform.pi.util;

/**
 * 截屏结果回调 (callback for a screenshot result); PIManager.requestScreenShot takes it and calls
 * nothing on it yet.
 */
public interface ScreenShotListener {
}
