/*
 * Access policy driven by in-memory sets of issue ids, group ids and dates, plus an all-access
 * flag, all filled through chainable setters. hasDocAccess and hasGroupAccess look only at these
 * sets, and getDocAccessProducts offers a single testAccess product when access is denied. A new
 * session installs an empty access model, while the payment, purchase, coupon and persistence
 * hooks do nothing. The constructor always throws, so constructing an instance never completes.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TestAccessPolicy extends AccessPolicy {
	
	protected Set<Integer> mTestAccessibleGroups;
	protected Set<Integer> mTestAccessibleIssues;
	protected Set<Date> mTestAccessibleDates;
	/**
	 * Strings passed to addDate and removeDate are parsed with the dd-MM-yyyy pattern.
	 */
	protected SimpleDateFormat mDateSdf = new SimpleGMTDateFormat("dd-MM-yyyy");
	protected boolean mAccessToAll;
	public TestAccessPolicy() {
		mTestAccessibleGroups = new HashSet<Integer>();
		mTestAccessibleIssues = new HashSet<Integer>();
		mTestAccessibleDates = new HashSet<Date>();
		mAccessToAll = false;
		// The fields above are set first, but this exception always ends construction, including
		// for any subclass that calls this constructor.
		throw new IllegalStateException("NOT ALLOWED TO USE THIS CLASS FOR LIVE BUILDS!");
	}
	
	public TestAccessPolicy setAccessToAll(boolean isAccessToAll){
		mAccessToAll = isAccessToAll;
		return this;
	}
	public TestAccessPolicy addIssue(int issueId){
		mTestAccessibleIssues.add(issueId);
		return this;
	}
	public TestAccessPolicy removeIssue(int issueId){
		mTestAccessibleIssues.remove(issueId);
		return this;
	}
	public TestAccessPolicy addGroup(int groupId){
		mTestAccessibleGroups.add(groupId);
		return this;
	}
	public TestAccessPolicy removeGroup(int groupId){
		mTestAccessibleGroups.remove(groupId);
		return this;
	}
	public TestAccessPolicy removeDate(String date){
		try {
			// A parse failure prints the stack trace and leaves the set unchanged; the same
			// instance is still returned for chaining.
			Date formatedDate = mDateSdf.parse(date);
			mTestAccessibleDates.remove(formatedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return this;
	}
	public TestAccessPolicy addDate(Date date){
		// Set lookups use exact Date equality, so a query date only matches if it equals this
		// day-start value to the millisecond.
		date = DateUtils.normalizeToDayStart(date);
		mTestAccessibleDates.add(date);
		return this;
	}
	public TestAccessPolicy addDate(String date){
		try {
			Date formatedDate = mDateSdf.parse(date);
			mTestAccessibleDates.add(formatedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return this;
	}
	@Override
	public void onAppCreated() {

	}

	@Override
	public void onAppSessionStarted() {
		super.onAppSessionStarted();
		// Each session starts with an empty access model from a fresh builder, set after the
		// parent's session handling.
		setAccessModel(new AccessModelBuilder().build());
	}

	@Override
	public void onAppSessionEnded() {

	}

	@Override
	protected void loadSavedAccessModel() {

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
		// Checks run in order: the all-access flag, the issue id, the issue's group id, then its
		// full release date, which must equal a stored date exactly.
		if(mAccessToAll){
			return true;
		}else if(mTestAccessibleIssues.contains(issue.getId())){
			return true;
		}else if(mTestAccessibleGroups.contains(issue.getGroupId())){
			return true;
		}else if(mTestAccessibleDates.contains(issue.getReleaseDateFull())){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean canUseProbeAbo() {
		return false;
	}

	@Override
	public boolean hasGroupAccess(int groupId, Date accessDate) {
		// Unlike hasDocAccess, this does not consult the all-access flag.
		if(mTestAccessibleGroups.contains(groupId)){
			return true;
		}else if(mTestAccessibleDates.contains(accessDate)){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean hasGroupAccess(Group group, Date accessDate) {
		return hasGroupAccess(group.getGroupId(), accessDate);
	}
	
	@Override
	public boolean uiEvent(String s, Object o) {
		return false;
	}

	@Override
	public String[] getDocAccessProducts(Issue issue) {
		// An accessible issue needs no product, so the array is empty; otherwise the single
		// product id testAccess is returned.
		if(hasDocAccess(issue)){
			return new String[0];
		}else{
			return new String[]{"testAccess"};	
		}
	}

}
