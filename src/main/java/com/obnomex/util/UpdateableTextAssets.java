package com.obnomex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Class manages updateable text 'assets'.
 *
 * In few words it is nothing more than hashmap of textName -> HTML_text, but:
 *
 * !IMPORTANT: it stores information in SharedPreference! so use only for little amount of data.
 *
 * During the access to an object you should specify unique String id calles 'key' (textName).
 *
 * If value is never written (by update) then the default one is taken (the app assets)
 *
 * Internally works with SharedPreferences.
 *
 */
public class UpdateableTextAssets {
    public static final String DBG_TAG = "UpdateableTextAssets";

    /**
     * Each asset key maps to three entries in this file: text, version date and optional language,
     * distinguished by the prefixes below.
     */
    private static final String STORAGE_NAME = "UpdateableTextAssetsStore";
    private static final String TEXT_KEY_PREFFIX = "TEXT_";
    private static final String DATE_KEY_PREFFIX = "DATE_";
    /**
     * Epoch 0 is the baseline version, so any later date passed to needsUpdate() counts as newer.
     */
    private static final java.util.Date DEFAULT_BAE_VERSION_DATE = new Date(0);

    private static final String LANG_KEY_PREFFIX = "LANG_";

    private SharedPreferences mStorage;

    private Context mContext;

    /**
     * Construct the object.
     *
     * Context should be an application context because it is long running object.
     *
     * @param context An context that allows access to SharedPreferences and app's assets (store in private resources)
     */
    public UpdateableTextAssets(final Context context) {
        mContext = context;
        mStorage = mContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Set the date of update some asset to "-long time ago -".
     *
     * Text of this asset is not added or removed.
     *
     * Once you using this method, check the needsUpdate - it will be true and new value
     * should be updated by caller.
     *
     * @param key textAssetName
     */
    @SuppressLint("ApplySharedPref")
    public void forceNeedsUpdate(String key) {
        // Only the date entry is reset. The stored text and language stay as they are.
        key = DATE_KEY_PREFFIX + key;

        SharedPreferences.Editor se = mStorage.edit();

        se.putLong(key, DEFAULT_BAE_VERSION_DATE.getTime());
        // commit() writes to disk synchronously before returning.
        se.commit();
    }

    /**
     * Get the text asset, if someone ever pushes the update.
     *
     * It won't be checked if the stored version is outdated. To do this user should
     * check needsUpdate()
     *
     * If prop 'key' was never set before or its storage has been cleared,
     * the default version from the app assets is stored and returned.
     *
     * @param key unique identifier on HTML text store in Storage
     * @return HTML text stored
     */
    public String getText(String key) {
        String textKey = TEXT_KEY_PREFFIX + key;
        // A missing text entry is reloaded from the bundled asset. If that asset cannot be read,
        // putString(null) removes the entry, so this returns null and retries the load on every
        // call.
        if (!mStorage.contains(textKey)) {
            resetAsset(key);
        }

        return mStorage.getString(textKey, null);
    }

    /**
     * The key doubles as the asset path. Lines are rejoined with '\n', so CRLF becomes LF and a
     * trailing newline is always added. Any read failure returns null.
     */
    protected String loadTextAsset(String key){
        InputStream fileReader = null;
        try {
            fileReader = mContext.getAssets().open(key);

            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    fileReader, "utf-8"));

            StringBuilder builder = new StringBuilder();

            String line = bf.readLine();

            while (line != null) {
                builder.append(line);
                builder.append('\n');
                line = bf.readLine();
            }
            return builder.toString();
        } catch (Throwable ignore) {
        } finally {
            try {
                fileReader.close();
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Check if an textAsset has been updated between the date of version put and one provided by caller.
     *
     * If the the asset with 'key' has never been set - sets it!
     *
     * @param key unique identifier on HTML text store in Storage
     * @param newVersionDate date to compare with the stored version date
     * @return True if the passed newVersionDate is 'after' date associated with text
     */
    public boolean needsUpdate(String key, java.util.Date newVersionDate) {
        String textKey = TEXT_KEY_PREFFIX + key;
        String hdKey = DATE_KEY_PREFFIX + key;

        if (!mStorage.contains(textKey)) {
            resetAsset(key);
        }

        // A missing date falls back to the epoch baseline.
        java.util.Date current = new Date(mStorage.getLong(hdKey, DEFAULT_BAE_VERSION_DATE.getTime()));

        return newVersionDate.after(current);
    }

    /**
     * Check if an textAsset has been updated between the date of version put and one provided by caller.
     *
     * If the the asset with 'key' has never been set - sets it!
     *
     * @param key unique identifier on HTML text store in Storage
     * @param newVersionDate date to compare with the stored version date
     * @param language language to compare with the stored text version
     * @return True if the passed newVersionDate is 'after' date associated with text or the language is defferent
     */
    public boolean needsUpdate(String key, java.util.Date newVersionDate, String language) {
        String textKey = TEXT_KEY_PREFFIX + key;
        String hdKey = DATE_KEY_PREFFIX + key;
        String langKey = LANG_KEY_PREFFIX + key;

        if (!mStorage.contains(textKey)) {
            resetAsset(key);
        }

        java.util.Date current = new Date(mStorage.getLong(hdKey, DEFAULT_BAE_VERSION_DATE.getTime()));

        // With no stored language, the caller's own language is used, so a missing language alone
        // never triggers an update. resetAsset() removes the stored language.
        String langVal = mStorage.getString(langKey, language);

        return newVersionDate.after(current) || !langVal.equals(language);
    }

    /**
     * Revokes (resets) the asset to the state as it was installed, defferent versions associated
     * with this asset is removed, only application-fallback version is set.
     *
     * @param key unique identifier on HTML text store in Storage
     */
    @SuppressLint("ApplySharedPref")
    public void resetAsset(String key) {
        String textKey = TEXT_KEY_PREFFIX + key;
        String hdKey = DATE_KEY_PREFFIX + key;
        String langKey = LANG_KEY_PREFFIX + key;

        // The asset is read before editing, so text, date and language removal land in a single
        // commit.
        String newText = loadTextAsset(key);

        SharedPreferences.Editor se = mStorage.edit();

        se.putString(textKey, newText);
        se.putLong(hdKey, DEFAULT_BAE_VERSION_DATE.getTime());
        se.remove(langKey);

        se.commit();
    }

    /**
     * Update the text asset
     *
     * @param key unique identifier on HTML text store in Storage
     * @param html HTML text to update the value (remember about extra paranoic length of value!)
     * @param newVersionDate The date the HTML text 'key' has been updated
     */
    @SuppressLint("ApplySharedPref")
    public void update(String key, String html, java.util.Date newVersionDate) {
        // This variant leaves any stored language unchanged.
        String textKey = TEXT_KEY_PREFFIX + key;
        String hdKey = DATE_KEY_PREFFIX + key;

        SharedPreferences.Editor se = mStorage.edit();

        se.putString(textKey, html);
        se.putLong(hdKey, newVersionDate.getTime());

        se.commit();
    }

    @SuppressLint("ApplySharedPref")
    public void update(String key, String html, java.util.Date newVersionDate, String lang) {
        String textKey = TEXT_KEY_PREFFIX + key;
        String hdKey = DATE_KEY_PREFFIX + key;
        String langKey = LANG_KEY_PREFFIX + key;

        SharedPreferences.Editor se = mStorage.edit();

        se.putString(textKey, html);
        se.putLong(hdKey, newVersionDate.getTime());
        se.putString(langKey, lang);

        se.commit();
    }
}
