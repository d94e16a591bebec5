/*
 * Holds bundle products parsed from a JSON array, built either from a string by fromJSON or from a
 * backend stream by loadStateFromOriginalStream. The raw JSON text is kept alongside the list.
 * Queries filter the list by availability, product id or group. isProductInBundleProductsGroup
 * matches ids by the part before their last dot. The cache serialize and deserialize hooks write
 * and read nothing, so the list is not restored through them.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProductsModel extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

    private Vector<BundleProduct> products;

    private String mUnparsedJsonData;

    /**
     * Malformed JSON is swallowed and yields an empty product list, while mUnparsedJsonData still
     * keeps the input string; an array element that is not an object still throws JSONException.
     */
    public static BundleProductsModel fromJSON(String jsonArrString) throws JSONException {
        BundleProductsModel model = new BundleProductsModel();
        model.mUnparsedJsonData = jsonArrString;
        model.products = new Vector<BundleProduct>();
        JSONArray prArr = null;
        try {
            prArr = new JSONArray(jsonArrString);
        } catch (Exception e) {
        }
        if (prArr != null)
            for (int i = 0; i < prArr.length(); i++) {
                JSONObject prJSON = prArr.getJSONObject(i);
                BundleProduct bundleProduct = BundleProduct.fromJSON(prJSON);
                model.products.add(bundleProduct);
            }
        return model;

    }

    /**
     * Returns the string given to fromJSON, or the parsed array written back to text after a
     * stream load.
     */
    String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    public Vector<BundleProduct> getAllProducts() {
        return products;
    }

    public Vector<BundleProduct> getAvailableProducts() {
        Vector<BundleProduct> ret = new Vector<BundleProduct>();
        for (BundleProduct bp : products) {
            if (bp.isAvailable())
                ret.add(bp);
        }
        return ret;
    }

    /**
     * Matching ignores case, the first match wins, and null means no product has that id.
     */
    public BundleProduct getProductForId(String productId) {
        for (BundleProduct bp : products)
            if (bp.getProductId().equalsIgnoreCase(productId))
                return bp;
        return null;
    }

    /**
     * Unavailable products are skipped even when they contain the group.
     */
    public Vector<BundleProduct> getProductsForGroup(Group group) {
        Vector<BundleProduct> ret = new Vector<BundleProduct>();
        for (BundleProduct bp : products)
            if (bp.isAvailable()) {
                if (bp.containsGroup(group.getGroupId()))
                    ret.add(bp);
            }
        return ret;
    }

    /**
     * With a dot, it does a case-sensitive prefix test on the part before the last dot: for a.b.c
     * it tests startsWith a.b, so a product a.b.x matches. Without a dot it needs an exact match
     * that ignores case.
     */
    public boolean isProductInBundleProductsGroup(String productId) {
        int indexOfDot = productId.lastIndexOf(".");
        if (indexOfDot != -1) {
            String productIdBeforeDot = productId.substring(0, indexOfDot);
            for (BundleProduct bundleProduct : products) {
                if (bundleProduct.getProductId().startsWith(productIdBeforeDot))
                    return true;
            }
        } else {
            for (BundleProduct bundleProduct : products) {
                if (bundleProduct.getProductId().equalsIgnoreCase(productId))
                    return true;
            }
        }
        return false;
    }

    /**
     * The superclass fills mJSONArray first; the product list is then rebuilt from scratch and
     * replaces any earlier one.
     */
    @Override
    public void loadStateFromOriginalStream(long lastModifiedTimestampFromBackend, InputStream stream) throws IOException, JSONException {
        super.loadStateFromOriginalStream(lastModifiedTimestampFromBackend, stream);
        mUnparsedJsonData = mJSONArray.toString();
        products = new Vector<BundleProduct>();
        for (int i = 0; i < mJSONArray.length(); i++) {
            JSONObject prJSON = mJSONArray.getJSONObject(i);
            BundleProduct bundleProduct = BundleProduct.fromJSON(prJSON);
            products.add(bundleProduct);
        }
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) {
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) {
    }
}
