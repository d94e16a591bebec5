/*
 * Reads a properties file from the app's assets once, builds one immutable Consts from it and
 * publishes it in the static field get. Every value is trimmed and can be replaced by a JVM system
 * property. Each key is resolved only in the constructor, so properties set afterwards have no
 * effect until create() runs again. Reading get before create() gives null.
 */
package com.obnomex.app;

import com.obnomex.p4p.core.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Deployment settings of the app. The values ship in the assets file {@link #SETTINGS_FILE};
 * a system property "consts.&lt;KEY&gt;" overrides the value of KEY (e.g. "consts.PROD_BASE_URL"
 * points the app at another backend). Read through {@link #get} after {@link #create()}.
 */
public class Consts {

    /**
     * Path relative to the assets root, opened through AssetManager.open.
     */
    public final static String SETTINGS_FILE = "consts.properties";
    public final static String OVERRIDE_PREFIX = "consts.";

    /**
     * Set by {@link #create()}, which FAZBaseApp calls before any other constant is read.
     */
    public static Consts get;

    /**
     * All fields are final and set once in the constructor. A key absent from both sources holds
     * an empty string, never null.
     */
    public final String BUNDLE_ID;
    public final String APP_VERSION;

    public final String PROD_BASE_URL;
    public final String PREPROD_BASE_URL;
    public final String STA_BASE_URL;
    public final String MAIN_JSON_COMPANY_PATH;

    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;

    public final String CACHE_PASSWORD;
    public final String ACCESS_MODEL_PASSWORD;
    public final String GENERAL_MODEL_PASSWORD;
    public final String USER_ID_MODEL_PASSWORD;
    public final String CRYPTED_PREFS_PASSWORD;

    public final String SETTINGS_SK;
    public final String ARCHIVE_STORE_SK;
    public final String ABO_STORE_SK;

    public final String PLUS_SHARE_TOKEN;
    public final String PLUS_SHARE_HTTP_USER;
    public final String PLUS_SHARE_HTTP_PASS;

    public final String GOOGLE_PUBLIC_KEY;

    /**
     * Protected, so a subclass can be built from its own Properties; create() always builds a
     * plain Consts.
     */
    protected Consts(Properties settings) {
        BUNDLE_ID = value(settings, "BUNDLE_ID");
        APP_VERSION = value(settings, "APP_VERSION");

        PROD_BASE_URL = value(settings, "PROD_BASE_URL");
        PREPROD_BASE_URL = value(settings, "PREPROD_BASE_URL");
        STA_BASE_URL = value(settings, "STA_BASE_URL");
        MAIN_JSON_COMPANY_PATH = value(settings, "MAIN_JSON_COMPANY_PATH");

        HTTP_USERNAME = value(settings, "HTTP_USERNAME");
        HTTP_PASSWORD = value(settings, "HTTP_PASSWORD");

        CACHE_PASSWORD = value(settings, "CACHE_PASSWORD");
        ACCESS_MODEL_PASSWORD = value(settings, "ACCESS_MODEL_PASSWORD");
        GENERAL_MODEL_PASSWORD = value(settings, "GENERAL_MODEL_PASSWORD");
        USER_ID_MODEL_PASSWORD = value(settings, "USER_ID_MODEL_PASSWORD");
        CRYPTED_PREFS_PASSWORD = value(settings, "CRYPTED_PREFS_PASSWORD");

        SETTINGS_SK = value(settings, "SETTINGS_SK");
        ARCHIVE_STORE_SK = value(settings, "ARCHIVE_STORE_SK");
        ABO_STORE_SK = value(settings, "ABO_STORE_SK");

        PLUS_SHARE_TOKEN = value(settings, "PLUS_SHARE_TOKEN");
        PLUS_SHARE_HTTP_USER = value(settings, "PLUS_SHARE_HTTP_USER");
        PLUS_SHARE_HTTP_PASS = value(settings, "PLUS_SHARE_HTTP_PASS");

        GOOGLE_PUBLIC_KEY = value(settings, "GOOGLE_PUBLIC_KEY");
    }

    /**
     * The system property "consts.KEY" wins over the settings file; a key missing in both gives "".
     */
    private static String value(Properties settings, String key) {
        // The file value is only the default of getProperty, so an override wins even when it is
        // empty. trim also removes the trailing blanks that Properties.load keeps, e.g. "x  "
        // becomes "x".
        return System.getProperty(OVERRIDE_PREFIX + key, settings.getProperty(key, "")).trim();
    }

    /**
     * Loads the settings file from the app's assets. Without it the app cannot run, so a missing
     * or unreadable file throws.
     */
    public static void create() {
        Properties settings = new Properties();
        // Needs App.get() to return the running application. Try-with-resources closes the stream
        // even when load fails.
        try (InputStream in = App.get().getAssets().open(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            // Wrapping keeps create() free of a checked exception; get keeps its previous value,
            // which is null on the first call.
            throw new IllegalStateException("Cannot read assets/" + SETTINGS_FILE, e);
        }
        // Assigned last, so get only ever holds a fully built instance; a second call replaces it
        // with freshly read values.
        get = new Consts(settings);
    }
}
