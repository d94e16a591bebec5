/*
 * Builds a subscription product from bundle JSON and records which group ids it covers, so
 * containsGroup can test one group.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Product of the bundle products list (E4) that covers several groups.
 */
public class BundleProduct extends AboProduct {

	protected final Set<Integer> mGroupIds = new HashSet<Integer>();

	public BundleProduct(String productId, int subscriptionPeriod) {
		super(null, productId, subscriptionPeriod);
	}

	/**
	 * {productId, available, subscriptionPeriod, groups:[ids]}
	 */
	public static BundleProduct fromJSON(JSONObject json) throws JSONException {
		// productId is required and throws JSONException if missing; subscriptionPeriod and
		// available default to 0, sapId to an empty string.
		BundleProduct product = new BundleProduct(json.getString("productId"), json.optInt("subscriptionPeriod", 0));
		product.mAvailable = json.optInt("available", 0);
		product.mSapId = json.optString("sapId", "");
		JSONArray groups = json.optJSONArray("groups");
		if (groups != null) {
			for (int i = 0; i < groups.length(); i++) {
				// getInt throws on a non-numeric entry; duplicate ids collapse in the set.
				product.mGroupIds.add(groups.getInt(i));
			}
		}
		return product;
	}

	public boolean containsGroup(int groupId) {
		return mGroupIds.contains(groupId);
	}
}
