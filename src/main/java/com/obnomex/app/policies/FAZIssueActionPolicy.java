/*
 * Issue-click policy that routes purchases and remembers the last one started. buyIssue either
 * hands a given product to the base policy or opens the paywall, and on success stores the issue
 * with its purchase tag and context. uiEvent listens for issue directory updates, and when the
 * stored issue is ready and accessible it opens it once with those stored values.
 */
package com.obnomex.app.policies;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.BuyFragment;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.issueclick.DirectBuyIssueActionPolicy;
import com.obnomex.p4p.policies.storage.IssueDirEvent;

/**
 * Buying an issue without a given product opens the paywall (BuyFragment) for it. The issue the
 * user wanted to buy is opened by itself once it is accessible and downloaded, unless
 * resetAutoOpen drops that wish first (MainActivity does so on every tab switch).
 */
public class FAZIssueActionPolicy extends DirectBuyIssueActionPolicy implements EvReceiver {

    /**
     * The three pending fields are set and cleared together. A non-null mAutoOpenIssue marks a
     * pending wish.
     */
    private Issue mAutoOpenIssue = null;
    private Object mAutoOpenPurchaseTag = null;
    private Object mAutoOpenContext = null;

    public FAZIssueActionPolicy() {
        super();
        // The policy listens from construction on; without this registration uiEvent never sees
        // directory updates.
        EV.register("evIssueDirUpdate", this);
    }

    @Override
    public boolean buyIssue(@NonNull P4PBaseActivity activity, @NonNull Issue i, @Nullable AboProduct aboProduct, @NonNull Object purchaseTag, @Nullable Object context) {
        boolean started;
        if (aboProduct != null) {
            started = super.buyIssue(activity, i, aboProduct, purchaseTag, context);
        } else {
            started = showPaywall(activity, i);
        }
        // Only a started purchase or a shown paywall replaces the pending issue. A refused one
        // keeps any earlier wish.
        if (started) {
            mAutoOpenIssue = i;
            mAutoOpenPurchaseTag = purchaseTag;
            mAutoOpenContext = context;
        }
        return started;
    }

    private boolean showPaywall(P4PBaseActivity activity, Issue issue) {
        // Without a group there is no group id for the paywall, so nothing opens and no wish is
        // stored.
        if (activity == null || issue.getGroup() == null) {
            return false;
        }
        Bundle args = new Bundle();
        args.putInt(BuyFragment.EXTRA_GROUP_ID, issue.getGroup().getGroupId());
        args.putInt(BuyFragment.EXTRA_DOCUMENT_ID, issue.getId());

        BuyFragment fragment = new BuyFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
        return true;
    }

    /**
     * Drops the pending "open this issue once it is bought and downloaded".
     */
    public void resetAutoOpen() {
        mAutoOpenIssue = null;
        mAutoOpenPurchaseTag = null;
        mAutoOpenContext = null;
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        if (mAutoOpenIssue != null && event.equals("evIssueDirUpdate") && data instanceof IssueDirEvent) {
            IssueDirEvent dirEvent = (IssueDirEvent) data;
            if (dirEvent.equals(mAutoOpenIssue) && dirEvent.isReady() && mAutoOpenIssue.hasAccess()) {
                P4PBaseActivity activity = App.get().getCurrentActivity();
                Issue issue = mAutoOpenIssue;
                Object purchaseTag = mAutoOpenPurchaseTag;
                Object context = mAutoOpenContext;
                // Cleared before opening, so a later directory update for the same issue does not
                // open it a second time.
                resetAutoOpen();
                // With no activity in front the wish is still dropped.
                if (activity != null) {
                    openIssue(activity, issue, -1, dirEvent.getDir().isPreview(), purchaseTag, context);
                }
            }
        }
        return true;
    }
}
