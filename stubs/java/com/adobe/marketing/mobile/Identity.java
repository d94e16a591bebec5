/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile, 1.x API), which no registry serves.
 * Only the members the app calls. No Adobe service is reached: nothing is configured, sent or stored.
 */
package com.adobe.marketing.mobile;

public final class Identity {
    private Identity() {
    }

    /** Registers the extension with MobileCore; the stand-in only records it. */
    public static void registerExtension() {
        MobileCore.registerExtension("Identity");
    }
}
