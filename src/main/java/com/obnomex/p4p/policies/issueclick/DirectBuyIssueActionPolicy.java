/*
 * Buys a single issue directly through an AboProduct. buyIssue builds a BuyOperation, which
 * registers for product-loading and purchase events and asks the product to load its price, then
 * keeps it in a shared list. When the price-loading event for that same product arrives with a
 * SKU, the operation starts the purchase through the app's access policy. A success event shows a
 * confirmation popup.
 */
package com.obnomex.p4p.policies.issueclick;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class DirectBuyIssueActionPolicy extends IssueActionPolicy {

	/**
	 * Operations that have started; each access locks the list itself.
	 */
	private final List<BuyOperation> mActiveOperations = new ArrayList<>();

	public DirectBuyIssueActionPolicy()
	{

	}

	@Override
	public boolean buyBundle(P4PBaseActivity activity, IssueBundle ib, Object purchaseTag, Object context)
	{
		// Bundles are not bought through this policy, so the caller always gets false.
		return false;
	}

	@Override
	public boolean buyIssue(@NonNull P4PBaseActivity activity, @NonNull Issue i, @Nullable AboProduct aboProduct, @NonNull Object purchaseTag, @Nullable Object context)
	{
		// Without a product there is nothing to price or buy, so the method reports false.
		if(aboProduct != null) {
			BuyOperation o = new BuyOperation(i, aboProduct);
			if(o.start()) {
				synchronized(mActiveOperations) {
					// Once started, the operation is tracked here, and the result of add becomes
					// the return value.
					return mActiveOperations.add(o);
				}
			}
		}
		return false;
	}

	private void buyTaskFinished(BuyOperation task, boolean success)
	{
		synchronized(mActiveOperations) {
			if(mActiveOperations.contains(task)) {
				mActiveOperations.remove(task);
			}
		}
	}

	private class BuyOperation implements EvReceiver {

		@NonNull private Issue mIssue;
		private Group mGroup;
		private AboProduct mAboProduct;
		private PurchaseTag mPurchaseTag;

		BuyOperation(@NonNull Issue iss, AboProduct rp)
		{
			// Registers before the price request in start(), so the loading-done event can reach
			// this receiver.
			EV.register("evAboProductSkuLoadingDone", this);
			EV.register("evPayLibPurchaseCancelled", this);
			EV.register("evPayLibPurchaseFailed", this);
			EV.register("evPayLibPurchaseSuccess", this);

			mAboProduct = rp;
			mIssue = iss;
			mGroup = iss.getGroup();
		}

		public boolean start()
		{
			mAboProduct.loadPrice();
			return true;
		}

		@Override
		public boolean uiEvent(String name, Object context)
		{
			// Many operations may be listening, so only the event carrying this exact product
			// instance is handled here.
			if(name.equals("evAboProductSkuLoadingDone") && context == mAboProduct) {
				// If no SKU was loaded, no purchase can be started.
				if(mAboProduct.getSku() == null) {
					return false;
				}
				mPurchaseTag = App.get().getAccessPolicy().purchase(mAboProduct, mIssue);
				return true;
			}
			if(name.equals("evPayLibPurchaseSuccess")) {
				try {
					App.get().popups().newMsg(R.string.buyProductDeeplinkPurchaseSuccessMsgText)
							.setTitle(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle)
							.show();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			} else if(name.equals("evPayLibPurchaseCancelled")) {

			} else if(name.equals("evPayLibPurchaseFailed")) {

			}
			return true;
		}

	}

}
