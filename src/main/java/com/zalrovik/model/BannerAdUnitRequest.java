/*
 * Turns a React Native bridge map into a banner ad request holding an ad unit id, a size map and
 * optional custom targeting. fromReadableMap reads the two required keys and returns null if
 * either is absent. When targeting is present, it converts each entry into a list of values. All
 * fields are final and set only by the constructors.
 */
package com.zalrovik.model;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerAdUnitRequest {

    /**
     * Not read anywhere in this class.
     */
    private static final String TAG = "BannerAdUnitRequest";

    private final String adUnitId;
    private final ReadableMap adSize;
    @Nullable
    private final Map<String, List<String>> customTargeting;

    public BannerAdUnitRequest(String adUnitId, ReadableMap adSize, @Nullable Map<String, List<String>> customTargeting) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
        this.customTargeting = customTargeting;
    }

    public BannerAdUnitRequest(String adUnitId, ReadableMap adSize) {
        this(adUnitId, adSize, null);
    }

    @Nullable
    public static BannerAdUnitRequest fromReadableMap(ReadableMap map) {
        String adUnitId = map.getString("adUnitId");
        ReadableMap adSize = map.getMap("adSize");

        // adUnitId and adSize are required
        if (adUnitId == null || adSize == null) {
            return null;
        }

        // If the key exists but holds null, getMap yields null and the converter passes that null
        // through, so customTargeting stays null.
        if (map.hasKey("customTargeting")) {
            ReadableMap customTargetingReadableMap = map.getMap("customTargeting");
            Map<String, List<String>> customTargeting = getCustomTargetingFromReadableMap(customTargetingReadableMap);
            return new BannerAdUnitRequest(adUnitId, adSize, customTargeting);
        }
        return new BannerAdUnitRequest(adUnitId, adSize);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ReadableMap getAdSize() {
        return adSize;
    }

    @Nullable
    public Map<String, List<String>> getCustomTargeting() {
        return customTargeting;
    }

    @Nullable
    private static Map<String, List<String>> getCustomTargetingFromReadableMap(@Nullable ReadableMap readableMap) {
        if (readableMap == null) {
            // A null input gives null rather than an empty map, so callers see "no targeting" the
            // same way in both cases.
            return null;
        }

        Map<String, List<String>> convertedCustomTargeting = new HashMap<>();
        // Keys are taken from a HashMap copy, so their iteration order is not the order they were
        // sent in.
        Set<String> keys = readableMap.toHashMap().keySet();

        // Array values are kept as lists, string values become single-element lists; other types are skipped
        for (String key : keys) {
            ReadableType valueType = readableMap.getType(key);
            if (valueType == ReadableType.Array) {
                ReadableArray arrayValue = readableMap.getArray(key);
                // For example, {"tags": ["a","b"], "page": "home", "n": 3} becomes {"tags": [a,
                // b], "page": [home]}, and "n" is dropped.
                List<Object> listValue = Arguments.toList(arrayValue);
                convertedCustomTargeting.put(key, (List) listValue);
            } else if (valueType == ReadableType.String) {
                String stringValue = readableMap.getString(key);
                convertedCustomTargeting.put(key, Collections.singletonList(stringValue));
            }

        }

        return convertedCustomTargeting;
    }
}
