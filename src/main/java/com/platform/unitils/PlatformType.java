/*
 * Global platform code, default 0; InnerBrowser checks it against PLATFORMTYPE_GOOGLE for SSL
 * errors.
 */
package com.platform.unitils;

public class PlatformType {
    public static int platformType = 0;

    public static final int PLATFORMTYPE_GOOGLE = 1;
}
