/*
 * Stand-in for the Localytics SDK (com.localytics.androidx), which no registry serves.
 * Only the members the app calls. No Localytics service is reached: nothing is tagged, sent or shown.
 */
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

public final class Localytics {
    private static volatile boolean testModeEnabled;
    private static volatile boolean privacyOptedOut;
    private static volatile AnalyticsListener analyticsListener;
    private static volatile MessagingListenerV2Adapter messagingListener;

    private Localytics() {
    }

    /**
     * Does nothing here, whereas the SDK registers activity lifecycle callbacks on the application
     * to track sessions.
     */
    public static void autoIntegrate(Application application) {
    }

    /**
     * The listeners and flags are only stored and never called back, since no session opens and no
     * message arrives.
     */
    public static void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
    }

    public static void setMessagingListener(MessagingListenerV2Adapter listener) {
        messagingListener = listener;
    }

    public static void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }

    public static boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public static void setPrivacyOptedOut(boolean optedOut) {
        privacyOptedOut = optedOut;
    }

    public static void setCustomDimension(int dimension, String value) {
    }

    /** The first parameter is the SDK's Customer object; the app passes only null. */
    public static void tagCustomerLoggedIn(Object customer, String methodName, Map<String, String> attributes) {
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
    }

    /**
     * Tagging, profile and push calls have empty bodies here, while the SDK records and uploads
     * them.
     */
    public static void tagEvent(String eventName) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
    }

    public static void tagPushReceivedEvent(Map<String, String> data) {
    }

    /** Returns whether the push was a Localytics message; the stand-in handles none. */
    public static boolean handleFirebaseMessage(Map<String, String> data) {
        // The SDK returns true when the data is a Localytics push and it handled it.
        return false;
    }

    public static void setProfileAttribute(String attribute, String value) {
    }

    public static void setProfileAttribute(String attribute, long value) {
    }

    public static void addProfileAttributesToSet(String attribute, String[] values) {
    }

    public static void removeProfileAttributesFromSet(String attribute, String[] values) {
    }

    public static void deleteProfileAttribute(String attribute) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void setPushRegistrationId(String registrationId) {
    }

    public static void triggerInAppMessage(String triggerName) {
    }
}
