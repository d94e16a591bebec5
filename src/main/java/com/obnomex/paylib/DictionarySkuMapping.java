/*
 * Builds two HashMaps from one JSON object, platform to store and its reverse. Each direction is
 * answered by a lookup that falls back to the input SKU.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SKU mapping from a JSON dictionary {"platformSku":"storeSku", ...}. SKUs not listed map to
 * themselves.
 */
public class DictionarySkuMapping implements SkuMapping
{
    protected final Map<String, String> mPlatformToStore = new HashMap<>();
    protected final Map<String, String> mStoreToPlatform = new HashMap<>();

    /**
     * @throws JSONException if pJsonDictionary is no JSON object
     */
    public DictionarySkuMapping(String pJsonDictionary) throws JSONException
    {
        JSONObject json = new JSONObject(pJsonDictionary);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String platformSku = keys.next();
            String storeSku = json.getString(platformSku);
            mPlatformToStore.put(platformSku, storeSku);
            // If two platform SKUs share a store SKU, the reverse map keeps whichever key the
            // iterator reaches last.
            mStoreToPlatform.put(storeSku, platformSku);
        }
    }

    @Override public String mapToPlatformSku(String pSku)
    {
        // Null maps to null; an unmapped SKU comes back unchanged, e.g. "abc" with no entry gives
        // "abc".
        if (pSku == null) return null;
        String s = mStoreToPlatform.get(pSku);
        return s != null ? s : pSku;
    }

    @Override public String mapToStoreSku(String pSku)
    {
        if (pSku == null) return null;
        String s = mPlatformToStore.get(pSku);
        return s != null ? s : pSku;
    }
}
