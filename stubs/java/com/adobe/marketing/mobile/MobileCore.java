/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile, 1.x API), which no registry serves.
 * Only the members the app calls. No Adobe service is reached: nothing is configured, sent or stored.
 */
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MobileCore {
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;
    private static final Set<String> extensions = new LinkedHashSet<>();
    private static String appId;

    private MobileCore() {
    }

    public static synchronized void setApplication(Application app) {
        application = app;
    }

    /**
     * Only stored here and never read; the SDK's setLogLevel sets how much the SDK logs.
     */
    public static synchronized void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        privacyStatus = status;
    }

    static synchronized void registerExtension(String name) {
        extensions.add(name);
    }

    /** Starts the core; the stand-in has nothing to load and calls back at once. */
    public static void start(AdobeCallback callback) {
        if (callback != null)
            callback.call(null);
    }

    /**
     * Only stores the id here, while the SDK fetches its remote configuration for it.
     */
    public static synchronized void configureWithAppID(String id) {
        appId = id;
    }

    /** Nothing is sent. */
    public static void trackAction(String action, Map<String, String> contextData) {
    }

    /** Nothing is sent. */
    public static void trackState(String state, Map<String, String> contextData) {
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
    }

    public static void lifecyclePause() {
    }
}
