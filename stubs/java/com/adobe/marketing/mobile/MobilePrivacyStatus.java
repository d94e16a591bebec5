/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile, 1.x API), which no registry serves.
 * Only the members the app calls. No Adobe service is reached: nothing is configured, sent or stored.
 */
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus {
    OPT_IN, OPT_OUT, UNKNOWN
}
