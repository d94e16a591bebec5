/*
 * Holds a user's access items together with saved and pending purchase tags and a restore JSON
 * object, and answers filtered queries over the items. The lists are the ones passed to the
 * constructor, kept without copying, and getItems() returns the live list. Changes go through
 * modify, which returns a builder pre-filled from this model. toJson serialises the whole state
 * under the K_ keys.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessModel {

    public static final String TAG = "P4PLib2";

    public static final String K_ITEMS = "savedAccessItems";
    public static final String K_PURCHASE_TAGS = "savedPurchaseTags";
    public static final String K_P4P_RESTORE = "savedP4PRestore";
    public static final String K_PENDING_PURCHASE_TAGS = "pendingPurchaseTags";
    public static final String RESTORED_PURCHASE_TAG_PLATFORM = "android";

    protected List<AccessItem> mItems;
    protected List<PurchaseTag> mPurchaseTags;
    protected List<PurchaseTag> mPendingPurchaseTags;
    protected JSONObject mP4PRestore;

    /**
     * Package-private, so only code in this package can create a model.
     */
    AccessModel(List<AccessItem> items, List<PurchaseTag> tags, List<PurchaseTag> pendingPurchaseTags, JSONObject p4PRestore) {
        mItems = items;
        mPurchaseTags = tags;
        mP4PRestore = p4PRestore;
        mPendingPurchaseTags = pendingPurchaseTags;
    }

    public List<AccessItem> getItems(){
        return mItems;
    }

    public List<AccessItem> getItems(int groupID, Date date ){

        List<AccessItem> items = new ArrayList<AccessItem>();

        for ( AccessItem item : mItems ){

            if ( item.getGroupId() == groupID ){

                // A null date skips the date check and returns every item of the group. Otherwise
                // AccessItem.containsDate decides.
                if ( date == null ) items.add( item );

                else if ( item.containsDate( date ) ) items.add( item );

            }

        }

        return items;
    }

    public List<AccessItem> getItems(String productID, Date date ){

        List<AccessItem> items = new ArrayList<AccessItem>();

        for ( AccessItem item : mItems ){

            // Product ids are compared ignoring case.
            if (item.getProductId().equalsIgnoreCase( productID )) {

                if ( date == null ) items.add( item );

                else if ( item.containsDate( date ) ) items.add( item );

            }

        }

        return items;
    }

    /**
     *
     * @param orderId id of the order in the iOS or android world..
     * @return a list of items with exactly the same order id
     */
    public List<AccessItem> getItemsByTransactionId(String orderId) {

        List<AccessItem> items = new ArrayList<AccessItem>();

        // A null orderId selects the items whose order id is null. An item read from JSON without
        // an order id holds an empty string instead, so it is not matched.
        if (orderId == null) {
            for (final AccessItem item : mItems) {
                if (item.getOrderId() == null) {
                    items.add(item);
                }
            }
        }

        else {
            for (final AccessItem item : mItems) {
                if (orderId.equals(item.getOrderId())) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    public AccessModelBuilder modify() {
        // The builder comes from the app's access policy and copies this model, so edits go to the
        // builder and not to this instance.
        AccessModelBuilder builder = App.get().getAccessPolicy().newAccessModelBuilder();
        builder.copy(this);

        return builder;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        JSONArray itemsArray = new JSONArray();

        for ( int i = 0; i < mItems.size(); i++){
            itemsArray.put( mItems.get( i ).toJson() );
        }

        json.put( K_ITEMS, itemsArray );

        JSONArray purchaseTagsArray = new JSONArray();

        for ( int i = 0; i < mPurchaseTags.size(); i++ ){
            // Tags are stored as JSON strings inside the array, while the items above are nested
            // objects, so readers must parse each tag string again.
            purchaseTagsArray.put( mPurchaseTags.get( i ).toJson().toString() );
        }

        json.put( K_PURCHASE_TAGS, purchaseTagsArray );

        JSONArray pendingPurchaseTagsArray = new JSONArray();

        for ( int i = 0; i < mPendingPurchaseTags.size(); i++ ){
            pendingPurchaseTagsArray.put( mPendingPurchaseTags.get( i ).toJson().toString() );
        }

        json.put( K_PENDING_PURCHASE_TAGS, pendingPurchaseTagsArray );

        // A null restore object removes the key, so the output then lacks it.
        json.put( K_P4P_RESTORE, mP4PRestore );

        return json;

    }





}
