/*
 * Each method supplies one app-specific value the library reads at run time, such as passwords,
 * ids, URLs and feature switches.
 */
package com.obnomex.p4p.core;

/**
 * Constants each app hands to the library through App.createAppConsts().
 */
public interface P4PLibAppConsts {

    String ACCESS_MODEL_PASSWORD();

    String APPLICATION_ID();

    /** Name of the process the app's UI runs in. */
    String APP_MAIN_PROCESS_NAME();

    String APP_VERSION();

    String CACHE_PASSWORD();

    String CRYPTED_PREFS_PASSWORD();

    String GENERAL_MODEL_PASSWORD();

    /** Base64 encoded public key of the app's Google Play licence. */
    String GOOGLE_PUBLIC_KEY();

    /**
     * This and HTTP_USERNAME are also copied by P4PConsts.setupFrom into the in-app message
     * credentials.
     */
    String HTTP_PASSWORD();

    String HTTP_USERNAME();

    String P4P_APP_DATA_URL_PATH();

    String PLATFORM_BASE_URL_PREPROD();

    String PLATFORM_BASE_URL_PROD();

    String PLATFORM_BASE_URL_STA();

    String USER_ID_MODEL_PASSWORD();

    boolean USES_PAGE_BY_PAGE_HTML();

    boolean USES_PAGE_BY_PAGE_PDF();
}
