/*
 * Access policy that grants nothing and does nothing. Every lifecycle, persistence, purchase and
 * coupon hook is empty, and every access query answers no. Request methods such as trialAboRequest
 * and redeemCoupon return null, so callers must handle null from them.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;

import java.util.Date;

public class InactiveAccessPolicy extends AccessPolicy {

	@Override
	public void onAppCreated() {

	}

	@Override
	public void onAppSessionStarted() {

	}

	@Override
	public void onAppSessionEnded() {

	}

	@Override
	protected void loadSavedAccessModel() {

	}

	@Override
	public void setAccessModel(AccessModel newAccessModel) {
		// The incoming model is ignored; the empty synchronized block only takes and releases this
		// instance's monitor.
		synchronized (this) {
		}
	}

	@Override
	public void saveAccessModel(AccessModel accessModel, boolean synchronous) {

	}

	@Override
	protected void initPayLib() {

	}

	@Override
	protected boolean usesServerSidePaymentsVerification() {
		return false;
	}

	@Override
	protected P4PSyncProtocol getP4PSyncProtocol() {
		// The sync protocol answers false for every item and leaves the builder untouched.
		return new P4PSyncProtocol() {
			@Override
			public boolean syncAccessItemToP4P(AccessItem accessItem, AccessModelBuilder p4PAccessModelBuilder) {
				return false;
			}
		};
	}

	@Override
	protected void onTrialAboProcessingCompleted(AccessItem trialItem) {

	}

	@Override
	protected void onStorePurchaseCompleted(AccessItem purchasedItem, PurchaseTag tag) {

	}

	@Override
	protected void onNewAccessItemSynchronizedWithP4P(AccessItem p4pItem, AccessItem localItem) {

	}

	@Override
	protected void onCouponItemProcessingCompleted(AccessItem accessItem) {

	}

	@Override
	public void restorePurchases() {

	}

	@Override
	protected void addSpecDocAccess(int issueId, String productId) {

	}

	@Override
	protected void addSpecGroupAccess(int groupId, String productId) {

	}

	@Override
	protected void addCouponProductIdInProcessing(String enteredCouponProdId, String verifiedCouponProductId) {

	}

	@Override
	protected void removeCouponProductIdFromProcessing(String verifiedCouponProductId) {

	}

	@Override
	public boolean hasProduct(String productId) {
		return false;
	}

	@Override
	public TrialAbo trialAboRequest(Issue selectedIssue) {
		return null;
	}

	@Override
	public CouponRequest redeemCoupon(String couponCode) {
		return null;
	}

	@Override
	public boolean hasDocAccess(Issue issue) {
		return false;
	}

	@Override
	public boolean hasGroupAccess(int groupId, Date accessDate) {
		return false;
	}

	@Override
	public boolean canUseProbeAbo() {
		return false;
	}

	@Override
	public boolean hasGroupAccess(Group group, Date accessDate) {
		return false;
	}

	@Override
	public boolean uiEvent(String s, Object o) {
		return false;
	}

	@Override
	public String[] getDocAccessProducts(Issue issue) {
		// Returns an empty array rather than null, so callers can iterate the result without a
		// null check.
		return new String[0];
	}

}
