/*
 * Decides whether the running app build must be updated, by picking a minimum app version for the
 * current OS version from the "Android" → "minVersion" settings and comparing it with the current
 * version name. The public forceUpdate(String) reads the settings from P4PAppData and hands the
 * "Android" object to the private forceUpdate, which filters the entries and resolves the OS
 * version by prefix lookup. Whenever the settings, the minVersion object or a matching entry is
 * missing, it falls back to the single minimum version held by P4PAppData. forceUpdateCheckTest
 * runs the same prefix lookup over fixed OS versions and returns readable result lines.
 */
package com.obnomex.p4p.model;

import android.text.TextUtils;

import com.obnomex.p4p.core.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {
    public final static String DBG_TAG = "ForcedUpdateCheck";
    public final static boolean DBG = false;

    /**
     * Source of both the settings JSON and the fallback minimum version.
     */
    private P4PAppData mAppData;

    public ForcedUpdateCheck(P4PAppData appData) {
        mAppData = appData;
    }

    /**
     * Same lookup as findMinVersionForThisSystem, but the OS version is passed in so
     * forceUpdateCheckTest can try arbitrary versions.
     */
    private static String findMinVersionForThisSystemTest(String sysVer, HashMap<String, String> settings) {
        // full version first, then ever shorter prefixes of it
        for(int chop = 0; chop < sysVer.length(); chop++) {
            String chopedVersion = sysVer.substring(0, sysVer.length()-chop);
            if(settings.containsKey(chopedVersion)) {
                return settings.get(chopedVersion);
            }
        }
        if(settings.containsKey("default")) {
            return settings.get("default");
        }
        return null;
    }

    /**
     * Prefixes are cut one character at a time, not per dot segment: for OS "4.1.11" the keys
     * tried are "4.1.11", "4.1.1", "4.1.", "4.1", "4." and "4", so a "4.1.1" entry wins over
     * "4.1". An empty OS version skips the loop and goes straight to "default". No match and no
     * "default" gives null.
     */
    private String findMinVersionForThisSystem(HashMap<String, String> settings) {
        String sysVer = App.get().p4pInstanceParams().getOsVersion();
        // full version first, then ever shorter prefixes of it
        for(int chop = 0; chop < sysVer.length(); chop++) {
            String chopedVersion = sysVer.substring(0, sysVer.length()-chop);
            if(settings.containsKey(chopedVersion)) {
                return settings.get(chopedVersion);
            }
        }
        if(settings.containsKey("default")) {
            return settings.get("default");
        }
        return null;
    }

    /**
     * Segment-wise variant: "4.1.11" is split on dots and tries "4.1.11", "4.1", then "4" before
     * "default", each try dropping one whole segment.
     */
    private String findMinVersionForThisSystemOld(HashMap<String, String> settings) {
        String sysVer = App.get().p4pInstanceParams().getOsVersion();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(sysVer.split("\\.")));
        int size = list.size();
        for(int i = 0; i<size; i++) {
            String cached = TextUtils.join(".", list);
            if(settings.containsKey(cached)) {
                return settings.get(cached);
            }
            list.remove(list.size() - 1);
        }
        if(settings.containsKey("default")) {
            return settings.get("default");
        }
        return null;
    }

    /**
     * True for null, empty, or any string without an ASCII letter, so a value such as "2.0beta" is
     * rejected.
     */
    private boolean isValidVersionName(String version) {
        return version == null || version.length() == 0 || !Pattern.matches(".*[a-zA-Z].*", version);
    }

    /**
     * Fallback check against the app-wide minimum version; only an exact -1 from
     * VersionComparator.compare counts as a forced update.
     */
    private boolean oldForceUpdateCheck(String currentVersionName) {
        int cmp = VersionComparator.compare(mAppData.getMinVersionAndroidApp(), currentVersionName);
        return cmp == -1;
    }

    /**
     * Each null or empty step falls back to oldForceUpdateCheck, so a missing per-OS setting
     * leaves the app-wide check in force.
     */
    private boolean forceUpdate(JSONObject settings, String currentVersionName) {
        if(settings == null) return oldForceUpdateCheck(currentVersionName);
        JSONObject jsonVer = settings.optJSONObject("minVersion");
        if(jsonVer == null) return oldForceUpdateCheck(currentVersionName);
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonVer.keys();
        String key;
        String value;
        while(keys.hasNext()){
            key = keys.next();
            value = jsonVer.optString(key);
            // Filtering is on the value, so keys like "default" pass; entries whose value contains
            // a letter are dropped before the lookup.
            if(isValidVersionName(value)) map.put(key, value);
        }
        String version = findMinVersionForThisSystem(map);
        if(version == null || version.length() == 0) {
            return oldForceUpdateCheck(currentVersionName);
        } else {
            return VersionComparator.compare(version, currentVersionName) == -1;
        }
    }

    /**
     * Builds display lines: first the platform's own minVersion entries with their lookup results,
     * then the same test OS versions against a fixed map. The fixed map's lines follow HashMap
     * iteration order, not insertion order.
     */
    public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJson) {
        String testCases[] = {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
        ArrayList<String> list = new ArrayList<>();
        list.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        list.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        list.add(TextUtils.join(", ", testCases)+"\n");
        HashMap<String, String> map;


        try {
            // Settings are nested as JSON strings; a parse failure skips the rest of this first
            // section, though lines already added stay in the list.
            JSONObject set = new JSONObject(mainJson.getAppSettingsJsonStr());
            set = new JSONObject(set.optString("Android"));
            JSONObject jsonVer = new JSONObject(set.optString("minVersion"));
            map = new HashMap<>();
            Iterator<String> keyIt = jsonVer.keys();
            String key;
            String val;

            if(keyIt.hasNext()) {
                list.add("This results come from current settings on platform: ");
                list.add("Platform settings: ");
            }
            while(keyIt.hasNext()){
                key = keyIt.next();
                val = jsonVer.optString(key);
                map.put(key, val);
                list.add("OS: "+key+" minVersion:  "+val);
            }
        for(int o=0; o<testCases.length; o++)
            list.add(testCases[o]+" --> " + findMinVersionForThisSystemTest(testCases[o], map));
        list.add(""); // add one blank line
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Worked results with this map: "4.1.11" matches "4.1.1" → 4.1.1, "10.1.0" shortens to
        // "10" → 10.0.0, and "5" finds no "5" key (only "5.") and no "default" → null. None of the
        // test cases reaches the "4.1/2.3" key.
        map = new HashMap<>();
        map.put("2.8", "2.8.0");
        map.put("3.0.2", "3.0.2");
        map.put("4", "4.0.0");
        map.put("4.1", "4.1.0");
        map.put("4.1.1", "4.1.1");
        map.put("4.1.10", "4.1.10");
        map.put("4.1.15", "4.1.15");
        map.put("4.1/2.3", "4.1.3");
        map.put("4.2.11", "4.2.11");
        map.put("4.3", "4.3.0");
        map.put("4.3.1.1", "4.3.1");
        map.put("5.", "5.0.0");
        map.put("10", "10.0.0");
        map.put("42.1.1", "42.0.0");
        list.add("This results come from test cases set in ForceUpdateCheck class: ");
        list.add("Test settings: ");
        for(String e : map.keySet()){
            list.add("OS: "+e+" minVersion:  "+ map.get(e));
        }
        list.add(""); // add one blank line

        for(int o=0; o<testCases.length; o++) {
            list.add(testCases[o]+" --> " + findMinVersionForThisSystemTest(testCases[o], map));
        }

        return list;
    }

    /**
     * A missing settings object goes straight to the fallback check; a missing "Android" object
     * becomes null, which the private overload also routes to the fallback.
     */
    public boolean forceUpdate(String currentVersionName) {
        final JSONObject settings = mAppData.getSettingsJSONObject();
        if(settings == null) {
            return oldForceUpdateCheck(currentVersionName);
        }
        return forceUpdate(settings.optJSONObject("Android"), currentVersionName);
    }

}
