package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * Settings are nested as platform -> group -> key. mOS is always Android here, and "forAll" serves
 * as the cross-platform block.
 */
public class P4PAppSettings {

    private JSONObject mObj;
    private String mOS;

    /** Einstellungen für die standard gruppe die für alle betriebsysteme gültig sind. */
    public static final String OS_ALL = "forAll";
    /** Einstellungen für diejenigen Android geräte */
    public static final String OS_ANDROID = "Android";
    /** Einstellungen für den Blackberry */
    public static final String OS_BLACKBERRY = "BB";
    /** Einstellungen für den Amazon Kindle Appstore */
    public static final String OS_KINDLE = "Kindle";
    /** Einstellungen für das Apple iOS */
    public static final String OS_iOS = "iOS";

    public static final String GROUP_DEFAULT = "default";

    protected P4PAppSettings() {

    }

    public P4PAppSettings(JSONObject pSetting) {
        Throwable exc = null;
        do {
            try {
                mOS = OS_ANDROID;
                // A null argument becomes an empty object, so every lookup later returns its
                // default instead of failing.
                if (pSetting==null) pSetting = new JSONObject();
                mObj = pSetting; 
                return;
            } catch (Throwable t) {
                exc = t;
            }
        } while (false);
        exc.printStackTrace();

    }

    /**
     * optString gives "" for a missing key; an empty value is treated as absent, so the search
     * goes on to the next level.
     */
    private String findSettingInGroup(JSONObject grp, String key) {
        if (grp==null) return null;
        String val = grp.optString(key);
        if (val.isEmpty()) return null;
        return val;
    }

    /**
     * Falls back to the "default" group only when the requested group object is missing, not when
     * it lacks the key.
     */
    private String findSettingInValues(JSONObject o, String group, String key) {
        if (o==null) return null;
        JSONObject grp = o.optJSONObject(group);
        if (grp==null) grp = o.optJSONObject(GROUP_DEFAULT);
        if (grp==null) return null;

        return findSettingInGroup(grp,key);
    }

    /**
     * Returns null, after printing the stack trace, when the string is not a valid JSON object.
     */
    public static P4PAppSettings fromJSON(String json) {
        Throwable exc = null;
        do {
            try {
                P4PAppSettings settings = new P4PAppSettings();
                settings.mOS = OS_ANDROID;
                settings.mObj = new JSONObject(json);
                return settings;
            } catch (Throwable t) {
                exc = t;
            }
        } while (false);
        exc.printStackTrace();
        return null;
    }

    /**
     * Dies ist die erweiterte Variante für das finden von settings.
     * 
     * Dabei werden die besonderheiten für die jeweilige Plattform berücksichtigt
     * und ebenso die werte der AllGruppe (forAll) 
     * 
     * Dabei werden die einzelnen werte für die Plattform werte (plattform: android) für die Plattform als auch die forAll generell gruppe
     * berücksichtigt. 
     */
    public String findSetting(String group, String key, String deflt) {
        // Order: Android[group] (or Android[default] if that group is missing), then forAll[group]
        // (or forAll[default]), then deflt.
        String val = findSettingInValues(mObj.optJSONObject(mOS),group,key);
        if (val!=null) return val;
        val = findSettingInValues(mObj.optJSONObject(OS_ALL),group,key);
        if (val!=null) return val;

        return deflt;
    }
    /**
     * Findet die optionen des generellen default-paramters.
     * 
     * Es taucht abfolgende hierarchie auf:
     * 
     * Plattform ->  Default -> Setting Value
     *      ios          default              willkommensresize
     *      android      news-details         adjust
     *      forall       default              scroll ...
     */
    public String getSetting(String key, String deflt) {
        // Unlike findSetting, forAll is used only when there is no Android block at all, and an
        // empty string value is returned as it is.
        JSONObject o = mObj.optJSONObject(mOS);
        if (o==null) o = mObj.optJSONObject(OS_ALL);
        if (o==null) return deflt;
        o = o.optJSONObject(GROUP_DEFAULT);
        if (o==null) return deflt;

        return o.optString(key,deflt);
    }

    /**
     * Findet die optionen für ein bestimmtes layout subset.
     * 
     * Es taucht abfolgende hierarchie auf:
     * Plattform ->  Default -> Setting Value
     *      ios          default         willkommensresize ...
     *      android      news-details    adjust ...
     *      forall       default         scroll ...
     */
    public String getSetting(String group, String key, String deflt) {
        // Same platform choice as getSetting(key, deflt); a missing group falls back to "default"
        // within that platform only.
        JSONObject o = mObj.optJSONObject(mOS);
        if (o==null) o = mObj.optJSONObject(OS_ALL);
        if (o==null) return deflt;
        JSONObject group_obj = o.optJSONObject(group);
        if (group_obj == null){
            group_obj = o.optJSONObject(GROUP_DEFAULT);
        }        
        if (group_obj==null) return deflt;
        return group_obj.optString(key,deflt);
    }
    
    /**
     * Exact path lookup with no fallback to another platform or to the default group.
     */
    public String getSetting(String platform, String group, String key, String deflt) {
        JSONObject o = mObj.optJSONObject(platform);
        if (o==null) return deflt;
        o = o.optJSONObject(group);
        if (o==null) return deflt;

        return o.optString(key,deflt);
    }
}
