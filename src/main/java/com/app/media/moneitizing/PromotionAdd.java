package com.app.media.moneitizing;

/**
 * The host app's settings, set before a Banner is created.
 */
public class PromotionAdd
{
    /** The host app's package name; the advert is looked up by it. */
    public static String packageName;
    /** The host app's Google banner ad unit id. */
    public static String bannerAddID;
    /** The host app's Facebook banner placement id, or null when it has none. */
    public static String facebookBanner;
}
