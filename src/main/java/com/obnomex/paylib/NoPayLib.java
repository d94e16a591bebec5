/*
 * Pay lib for apps without a store: every purchase fails or returns null, restore reports false,
 * item data arrives as an empty list, and no purchase tags are made. Listeners are called at once
 * on the caller's thread, so callers get a definite answer instead of waiting for a store.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay lib when the app has no store: nothing can be bought or restored, there are no prices,
 * and no purchase tags exist.
 */
public class NoPayLib extends BasePayLib
{
    public NoPayLib(Context pCtx)
    {
        super(pCtx);
    }

    @Override
    public String purchaseItem(Activity pActivity, PayLibPurchaseListener pListener, SkuItem pItem, Object pPayload)
    {
        // The failure is reported synchronously with success false and the item's name, or a null
        // name when no item was given.
        if (pListener != null)
            pListener.payLibPurchaseResult(pItem != null ? pItem.getName() : null, pItem, false, pPayload);
        return null;
    }

    @Override
    public String purchaseItem(Activity pActivity, SkuItem pItem, PurchaseTag pPayload)
    {
        // This overload has no listener, so the caller only sees the null id.
        return null;
    }

    @Override
    public boolean restoreManagedItems()
    {
        return false;
    }

    /**
     * Reports an empty price list.
     */
    @Override
    public void loadItemData(PayLibItemDataListener pListener, List<String> pSkuIds, String publicKey)
    {
        // The list is empty but never null, so a loop over prices simply runs zero times.
        if (pListener != null)
            pListener.payLibItemDataLoaded(new ArrayList<SkuItem>());
    }

    @Override
    public boolean usesPaymentValidation()
    {
        return false;
    }

    @Override
    public void shutdown()
    {
    }

    @Override
    public PurchaseTag createPurchaseTagFromJson(String pStringifiedJson)
    {
        return null;
    }

    @Override
    public PurchaseTag createNewPurchaseTag(AboProduct pProduct, Issue pIssue)
    {
        return null;
    }

    @Override
    public PurchaseTag createNewPurchaseTag(IssueBundle pBundle)
    {
        return null;
    }
}
