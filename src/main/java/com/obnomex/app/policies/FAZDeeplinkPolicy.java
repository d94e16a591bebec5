/*
 * Routes deep-link URIs to app screens, settings changes, issue opening and in-app purchases, and
 * keeps enough state to finish those actions when the app or an issue is not ready yet.
 * handleDeeplink turns the host and path segments into one list and tests it against route
 * patterns in a fixed order, and the first match wins. Purchase and issue routes go through
 * peformBuy, performIssueAction and performOpenIssue, which store the pending product, issue,
 * article id and sender in fields. When the event hub reports init completion, SKU loading, a
 * purchase outcome, or an access or directory update, uiEvent reads those fields and either
 * resumes or clears the pending work. Events other than init completion are subscribed only when
 * an action first needs them.
 */
package com.obnomex.app.policies;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.ThemeSucheFragment;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.DeeplinkHelper;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.pdfreader.SimplePdfActivity;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FAZDeeplinkPolicy extends DeeplinkPolicy implements EvReceiver {

	/**
	 * Set when a review link arrives before the rating manager exists, and consumed on
	 * evAppInitDone.
	 */
	private boolean mShouldOpenReviewDialog = false;
	/**
	 * Product id of a purchase deferred because app state, PDF places or the access policy was
	 * still null; it is replayed on evAppInitDone.
	 */
	private String mProductIdToBuy = null;
	/**
	 * Product and issue of the purchase in flight, set together in peformBuy; purchase events for
	 * other products are ignored while they are set, and both are cleared on a matching success,
	 * failure or cancel.
	 */
	private AboProduct mProductToBuy = null;
	private Issue mIssueToBuy = null;
	/**
	 * Issue action string, such as "latestfaz" or "open/issue/123", held until PDF places are
	 * available.
	 */
	private String mIssueActionPending = null;
	/**
	 * Issue the user asked to open, kept until performOpenIssue actually opens it so that access
	 * and directory events can retry.
	 */
	private Issue mIssueOpenPending = null;
	private String mArticleIdOpenPending = null;

	/**
	 * Sender handed back to performOpenIssue on retries, together with the pending issue and
	 * article id.
	 */
	private Object mSenderPending = null;
	/**
	 * Link stored by setPendingDeeplink and run later by handlePendingDeeplink.
	 */
	private String mPendingDeeplink = null;


	public FAZDeeplinkPolicy() {
		// Only init completion is subscribed here; purchase, SKU, access and directory events are
		// registered when an action first needs them.
		EV.register("evAppInitDone", this);
	}

	/**
	 * Any non-null result counts as handled, so routes that return false still report success
	 * here; only an unmatched URI or a null current activity gives false.
	 */
	@Override
	protected boolean processDeeplinkImpl(String str) {
		return this.handleDeeplink(App.get().getCurrentActivity(), Uri.parse(str)) != null;
	}


	/**
	 * Retry after evIssueDirUpdate: opens only once the pending issue is accessible and its
	 * directory status is 3; otherwise it waits for the next update.
	 */
	private void checkAutoOpenIssue() {
		if (mIssueOpenPending == null)
			return;
		// currAct stays null when the current activity is not a P4PBaseActivity, and
		// performOpenIssue then does nothing.
		P4PBaseActivity currAct = null;
		if (App.get().getCurrentActivity() instanceof P4PBaseActivity)
			currAct = (P4PBaseActivity) App.get().getCurrentActivity();
		if (!mIssueOpenPending.hasAccess() || mIssueOpenPending.getDir().getStatus() != 3)
			return;
		performOpenIssue(currAct, mIssueOpenPending, mArticleIdOpenPending, mSenderPending);
	}

	/**
	 * Retry after evDocAccessUpdated: needs access only, and performOpenIssue then either opens
	 * the issue or starts a download, depending on directory status.
	 */
	private void checkAutoOpenIssueBought() {
		if (mIssueOpenPending == null)
			return;
		P4PBaseActivity currAct = null;
		if (App.get().getCurrentActivity() instanceof P4PBaseActivity)
			currAct = (P4PBaseActivity) App.get().getCurrentActivity();
		if (!mIssueOpenPending.hasAccess())
			return;
		performOpenIssue(currAct, mIssueOpenPending, mArticleIdOpenPending, mSenderPending);
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Replays work that arrived before init finished; the deferred product id is cleared
		// before peformBuy runs, so if the app is still not ready, peformBuy stores it again
		// instead of looping.
		if (event.equals("evAppInitDone")) {
			if (mShouldOpenReviewDialog && P4PPopupRatingManager.get() != null) {
				mShouldOpenReviewDialog = false;
				P4PPopupRatingManager.get().show();
			}
			if (mProductIdToBuy != null) {
				String id = mProductIdToBuy;
				mProductIdToBuy = null;
				peformBuy(id);
			}
			// The pending action is kept if the activity is not a P4PBaseActivity;
			// performIssueAction clears it only once PDF places exist.
			if (mIssueActionPending != null && App.get().getCurrentActivity() instanceof P4PBaseActivity) {
				performIssueAction(App.get().getCurrentActivity(), mIssueActionPending);
			}

		} else if (event.equals("evPayLibPurchaseSuccess") && data instanceof PurchaseTag) {
			if (mProductToBuy == null)
				return false;
			PurchaseTag tag = (PurchaseTag)data;
			// Only a purchase of the product started here is tracked; a tag for another product
			// returns true and leaves the pending purchase in place.
			if (tag.getAboProduct() != null && tag.getAboProduct().getProductId().equalsIgnoreCase(mProductToBuy.getProductId())) {
				if (mIssueToBuy == null)
					mIssueToBuy = tag.mDoc;
				FAZTrackingManager.get().trackPayment(tag, mIssueToBuy, "Localytics In-App Message");
				mProductToBuy = null;
				mIssueToBuy = null;
				return false;
			} else {
				return true;
			}

		} else if (event.equals("evPayLibPurchaseFailed") || event.equals("evPayLibPurchaseCancelled")) {
			// Failure and cancel clear the pending purchase only for the same product id; an event
			// without a PurchaseTag returns false and clears nothing.
			if (mProductToBuy == null)
				return false;
			if (data instanceof PurchaseTag) {
				PurchaseTag tag = (PurchaseTag) data;
				if (tag.getAboProduct() != null && tag.getAboProduct().getProductId().equalsIgnoreCase(mProductToBuy.getProductId())) {
					mProductToBuy = null;
					mIssueToBuy = null;
					return false;
				} else {
					return true;
				}
			}
			return false;

		} else if (event.equalsIgnoreCase("evAboProductSkuLoadingDone") && data instanceof AboProduct) {
			AboProduct prod = (AboProduct)data;
			if (mProductToBuy != null && prod.getProductId().equals(mProductToBuy.getProductId())) {
				mProductToBuy = prod;
				EV.register("evPayLibPurchaseSuccess", this);
				EV.register("evPayLibPurchaseFailed", this);
				EV.register("evPayLibPurchaseCancelled", this);
				App.get().getAccessPolicy().purchase(mProductToBuy, mIssueToBuy);
				FAZTrackingManager.get().trackPaywallBuyClick(mProductToBuy, mIssueToBuy, "Localytics In-App Message");
			}
			return true;
		} else if (event.equalsIgnoreCase("evDocAccessUpdated")) {
			if (mIssueOpenPending != null) {
				checkAutoOpenIssueBought();
			}
			return true;
		} else if (event.equalsIgnoreCase("evIssueDirUpdate")) {
			// Comparing with the pending issue filters out directory updates for other issues.
			if (mIssueOpenPending != null && data != null && data.equals(mIssueOpenPending)) {
				checkAutoOpenIssue();
			}
		}
		return true;
	}


	/**
	 * Resolves a product id to a product and an issue to buy it with, then starts the purchase or
	 * first loads the SKU. The first group that has the product and yields an issue wins; for a
	 * BundleProduct the newest latest issue across every group carrying the product is used, so
	 * with latest issues from the 3rd and the 5th, the one from the 5th is picked. If no group
	 * qualifies, nothing happens.
	 */
	private void peformBuy( String productId) {
		if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null || App.get().getAccessPolicy() == null) {
			mProductIdToBuy = productId;
			return;
		}
		List<Group> groups = App.get().getState().getPdfPlaces().findGroupsWithProduct(productId);
		// A null list drops the request for good, unlike the not-ready case above, which keeps it.
		if (groups == null) {
			mProductIdToBuy = null;
			return;
		}
		for (Group g : groups) {
			AboProduct prod = g.getAboProductById(productId);
			if (prod == null)
				continue;
			Issue issue = g.getLatestDoc();

			if (prod instanceof BundleProduct) {
				for (Group g2 : FAZApp.get().getState().getPdfPlaces().getGroups()) {
					if (g2.hasProduct(productId)) {
						Issue issue2 = g2.getLatestDoc();
						if (issue2 != null && (issue == null || issue2.getReleaseDateFull().after(issue.getReleaseDateFull()))) {
							issue = issue2;
						}
					}
				}
			}

			if (issue == null)
				continue;
			mProductToBuy = prod;
			mIssueToBuy = issue;
			// Without a SKU the purchase cannot start yet; uiEvent picks it up on
			// evAboProductSkuLoadingDone.
			if (prod.getSku() == null) {
				EV.register("evAboProductSkuLoadingDone", this);
				prod.loadPrice();
			} else {
				EV.register("evPayLibPurchaseSuccess", this);
				EV.register("evPayLibPurchaseFailed", this);
				EV.register("evPayLibPurchaseCancelled", this);
				App.get().getAccessPolicy().purchase(prod, issue);
				FAZTrackingManager.get().trackPaywallBuyClick(prod, issue, "Localytics In-App Message");
			}
			break;
		}

	}

	/**
	 * Handles two forms of type: "open/<x>/<docId>[/<y>/<articleId>]" opens one document by id,
	 * while "latestfaz", "latestfas" or "latestwoche" opens the newest issue of the matching
	 * groups. Until PDF places exist, the type is stored and replayed on evAppInitDone.
	 */
	private void performIssueAction(P4PBaseActivity currentActivity, String type) {
		if (type == null)
			return;
		if (App.get().getState() == null
				|| App.get().getState().getPdfPlaces() == null) {
			mIssueActionPending = type;
			return;
		}
		mIssueActionPending = null;
		if (type.startsWith("open/")) {
			try {
				// Example: "open/issue/123/article/a7" splits into five parts, giving docId 123
				// from parts[2] and article id "a7" from parts[4]; "open/issue/123" gives docId
				// 123 and no article.
				String[] parts = type.split("/");
				String action = parts[2];
				String articleId = null;
				if (parts.length > 3)
					articleId = parts[4];
				// A non-numeric id throws, and the catch below ends the action without any
				// message.
				int docId = Integer.parseInt(action);
				for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
					Issue doc = g.getDocumentById(docId);
					// Sub-groups are searched only when the top-level group itself lacks the
					// document.
					if (doc == null && g.getSubGroups() != null) {
						for (Group sg : g.getSubGroups()) {
							doc = sg.getDocumentById(docId);
							if (doc != null)
								break;
						}
					}
					if (doc != null) { // found a document to open
						Issue regIssue = FAZUserIssuesPolicy.getRegionalIssue(doc);
						if (regIssue != null)
							doc = regIssue;
						// Recording the issue as pending lets access and directory events finish
						// the open later.
						mSenderPending = this;
						mIssueOpenPending = doc;
						mArticleIdOpenPending = articleId;
						performOpenIssue(currentActivity, doc, articleId, this);
					}
				}
			} catch (Throwable t) {}
		} else {
			for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
				if ((FAZUserIssuesPolicy.isFAZ(g) && type.equalsIgnoreCase("latestfaz"))
						|| (FAZUserIssuesPolicy.isFAS(g) && type.equalsIgnoreCase("latestfas"))
						|| (FAZUserIssuesPolicy.isWOCHE(g) && type.equalsIgnoreCase("latestwoche"))) {
					// Groups of the matching family are skipped unless isSelectedTypeForGroup
					// accepts them.
					if (!FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(g))
						continue;
					Issue doc = g.getLatestDoc();
					Issue regIssue = FAZUserIssuesPolicy.getRegionalIssue(doc);
					if (regIssue != null)
						doc = regIssue;
					performOpenIssue(currentActivity, doc, null, this);
				}
			}
		}
	}

	/**
	 * Returns false only when the issue or activity is null, and true whatever branch runs
	 * otherwise. Without access it starts buying and, for the pending issue, waits for
	 * evDocAccessUpdated. With access, status 3 opens the issue and clears all pending state;
	 * status 1 or 2 only shows the download popup; any other status starts a download and, for the
	 * pending issue, waits for evIssueDirUpdate.
	 */
	private boolean performOpenIssue(P4PBaseActivity currentActivity, final Issue issue, final String articleId, final Object sender){
		if (issue != null && currentActivity != null) {
			if (!issue.hasAccess()) {
				if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId()) {
					EV.register("evDocAccessUpdated", this);
				}
				App.get().getIssueActionPolicy().buyIssue(currentActivity, issue, null, sender, articleId);
			} else {
				final int status = issue.getDir().getStatus();
				if (status == 3) {
					App.get().getIssueActionPolicy().openIssue(currentActivity, issue, -1, false, sender, articleId);
					mArticleIdOpenPending = null;
					mIssueOpenPending = null;
					mSenderPending = null;
				} else if (status != 1 && status != 2) {
					// When the sender is an HtmlActivity, the download needs confirmation in a
					// dialog; declining leaves the pending state untouched.
					if (sender instanceof HtmlActivity) {
						App.get().popups().newMsg(R.string.missing_issue_title)
								.setNegativeBtn(R.string.missing_issue_cancel, null)
								.setPositiveBtn(R.string.missing_issue_download, new UIRunnableAction() {

								@Override
									public void runAction() {
										if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId()) {
											EV.register("evIssueDirUpdate", FAZDeeplinkPolicy.this);
										}
										App.get().getIssueActionPolicy().downloadIssue(issue, sender);
										// The popup's last argument is true when this issue is not
										// the pending one.
										if (sender instanceof BaseActivityPopupProvider) {
											((BaseActivityPopupProvider) sender).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
										}
								}
							}).show();
					} else {
						if (mIssueOpenPending != null && issue.getId() == mIssueOpenPending.getId()) {
							EV.register("evIssueDirUpdate", this);
						}
						App.get().getIssueActionPolicy().downloadIssue(issue, sender);
						if (sender instanceof BaseActivityPopupProvider) {
							((BaseActivityPopupProvider) sender).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
						}
					}
				} else {
					// Here the status is 1 or 2, so no new download starts; only the popup is
					// shown, and it goes to the activity rather than the sender.
					if (currentActivity instanceof BaseActivityPopupProvider) {
						((BaseActivityPopupProvider) currentActivity).showMissingIssueDownloadPopupFragment(issue, articleId, -1, mIssueOpenPending == null || issue.getId() != mIssueOpenPending.getId());
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns null when there is no activity or no route matches, and true or false for matched
	 * routes; several routes return false even after acting. Patterns are tried in order and the
	 * first match returns, so the more specific profile and open/issue patterns sit ahead of the
	 * general ones.
	 */
	public Boolean handleDeeplink(Activity currentActivity, Uri uriData) {
		if (currentActivity == null) {
			return null;
		}

		MainActivity currentMainActivity = currentActivity instanceof MainActivity ? (MainActivity) currentActivity : null;
		BaseActivity currentBaseActivity = currentActivity instanceof BaseActivity ? (BaseActivity) currentActivity : null;

		List<String> segments = new ArrayList<>();
		if (uriData.getHost() != null && uriData.getHost().length() > 0)
			segments.add(uriData.getHost());
		if (uriData.getPathSegments() != null)
			segments.addAll(uriData.getPathSegments());

		String lastPathSegment = uriData.getLastPathSegment();
		if (lastPathSegment != null){
			// A link ending in .pdf, in any case, opens in the PDF viewer; if that fails or
			// throws, matching continues with the routes below.
			if (lastPathSegment.toLowerCase(Locale.getDefault()).endsWith(".pdf")){
				try {
					boolean success = SimplePdfActivity.downloadAndOpenPdf(currentActivity, uriData.toString(), FAZApp.get().getOnlinePdfsCacheDir());
					if (success)
						return true;
				} catch (Throwable t) {}
			}
		}

		Map<String, String> match = DeeplinkHelper.parseDeeplink(segments, "meineausgaben(/:group)");

		// Each check overwrites groupType, so a later match wins; faq and quarterly are reached
		// only through the else branch of the metropol test. A missing or unknown group keeps
		// AllGroups.
		if (match != null) {
			FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.AllGroups;
			String groupTypeStr = match.get("group");
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("faz")))
				groupType = FAZUserIssuesPolicy.GroupType.FAZGroup;
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("fas")))
				groupType = FAZUserIssuesPolicy.GroupType.FASGroup;
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("woche")))
				groupType = FAZUserIssuesPolicy.GroupType.WOCHEGroup;
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("extras")))
				groupType = FAZUserIssuesPolicy.GroupType.BeilageGroup;
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("magazin")))
				groupType = FAZUserIssuesPolicy.GroupType.MagazinGroup;
			if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("metropol")))
				groupType = FAZUserIssuesPolicy.GroupType.MetropolGroup;
			else if (groupTypeStr != null && (groupTypeStr.equalsIgnoreCase("faq") || groupTypeStr.equalsIgnoreCase("quarterly")))
				groupType = FAZUserIssuesPolicy.GroupType.FAQGroup;
			// Without a MainActivity nothing is shown, but the link still counts as handled.
			if (currentMainActivity != null) {
				currentMainActivity.goToLibraryFragment(false, groupType);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		// Accepted and otherwise ignored.
		match = DeeplinkHelper.parseDeeplink(segments, "IDFAdialogue");
		if (match != null){
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "bookmarks");
		if (match != null) {
			if (currentMainActivity != null) {
				currentMainActivity.goToMerkzettelFragment(false);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "search");
		if (match != null) {
			if (currentMainActivity != null) {
				currentMainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Search);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "topics");
		if (match != null) {
			if (currentMainActivity != null) {
				currentMainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Topics);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "authors");
		if (match != null) {
			if (currentMainActivity != null) {
				currentMainActivity.goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Authors);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "code");
		if (match != null) {
			if (currentMainActivity != null) {
				currentMainActivity.goToSettingsFragment(false, "code");
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		// Sets the issue type preference for FAZ, FAS, WOCHE or all three; a type other than
		// multimedia or epaper changes nothing, and an unknown group returns before any change.
		// Every outcome returns false.
		match = DeeplinkHelper.parseDeeplink(segments, "profile/format/:group/:type");
		if (match != null){
			String groupType = match.get("group"), type = match.get("type");
			if (groupType != null && type != null) {
				groupType = groupType.toLowerCase(Locale.GERMAN);
				List<FAZUserIssuesPolicy.GroupType> groupTypes = new ArrayList<>();
				if (groupType.equalsIgnoreCase("faz"))
					groupTypes.add(FAZUserIssuesPolicy.GroupType.FAZGroup);
				if (groupType.equalsIgnoreCase("fas"))
					groupTypes.add(FAZUserIssuesPolicy.GroupType.FASGroup);
				if (groupType.equalsIgnoreCase("woche"))
					groupTypes.add(FAZUserIssuesPolicy.GroupType.WOCHEGroup);
				if (groupType.equalsIgnoreCase("all")) {
					groupTypes.add(FAZUserIssuesPolicy.GroupType.FAZGroup);
					groupTypes.add(FAZUserIssuesPolicy.GroupType.FASGroup);
					groupTypes.add(FAZUserIssuesPolicy.GroupType.WOCHEGroup);
				}
				if (groupTypes.size() == 0)
					return false;
				if (type.equalsIgnoreCase("multimedia")){
					for (FAZUserIssuesPolicy.GroupType p : groupTypes)
						FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", p);
				}
				else if (type.equalsIgnoreCase("epaper")) {
					for (FAZUserIssuesPolicy.GroupType p : groupTypes)
						FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", p);
				}
			}
			else {
				return false;
			}
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "profile(/:subpage)");
		if (match != null) {
			String subpage = match.get("subpage");
			if (currentMainActivity != null) {
				currentMainActivity.goToSettingsFragment(false, subpage);
				currentMainActivity.hidePopups(false);
			}
			return true;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "notification/settings");
		if (match != null) {
			FAZApp.get().getPushMessagesPolicy().openPushSettings(currentActivity);
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "login");
		if (match != null) {
			// Skips the login screen when a valid FAZExternalAbo exists, and never stacks a second
			// LoginFragment.
			ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
			if (abo instanceof FAZExternalAbo && abo.isValid()) {
				return false;
			}
			if (currentBaseActivity != null) {
				for (Fragment f : currentBaseActivity.getSupportFragmentManager().getFragments()) {
					if (f instanceof LoginFragment) {
						return false;
					}
				}
				currentBaseActivity.showLoginFragment(false);
			}
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "review");
		if (match != null) {
			// Without a rating manager yet, the request waits for evAppInitDone.
			if (P4PPopupRatingManager.get() != null)
				P4PPopupRatingManager.get().show();
			else
				mShouldOpenReviewDialog = true;
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "webview");
		if (match != null) {
			String url = uriData.toString();
			if (currentBaseActivity != null) {
				int startInd = url.indexOf("webview/");
				if (startInd != -1) {
					url = uriData.toString();
					url = url.substring(startInd + "webview/".length());
					currentBaseActivity.showInappWebView(url, null, null, false);
				}
			}
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "payment/:sku");
		if (match != null) {
			String skuStr = match.get("sku");
			if (skuStr == null || skuStr.length() == 0) {
				return false;
			}
			// The SKU is lowercased with the German locale before lookup; if app state is missing,
			// peformBuy defers the purchase.
			peformBuy(skuStr.toLowerCase(Locale.GERMAN));
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "latestfaz");
		if (match != null) {
			// With a null currentBaseActivity, performOpenIssue does nothing, though the stored
			// action is still cleared once PDF places exist.
			performIssueAction(currentBaseActivity, "latestfaz");
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "latestfas");
		if (match != null) {
			performIssueAction(currentBaseActivity, "latestfas");
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "latestwoche");
		if (match != null) {
			performIssueAction(currentBaseActivity, "latestwoche");
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "open/issue/:issueId/article/:articleId");
		if (match != null) {
			String issueId = match.get("issueId");
			String articleId = match.get("articleId");
			if (issueId == null || articleId == null)
				return false;
			// The joined segments, e.g. "open/issue/123/article/a7", form the action string that
			// performIssueAction splits again.
			performIssueAction(currentBaseActivity, TextUtils.join("/", segments));
			return false;
		}

		match = DeeplinkHelper.parseDeeplink(segments, "open/issue/:issueId");
		if (match != null) {
			performIssueAction(currentBaseActivity, TextUtils.join("/", segments));
			return false;
		}

		// Picks the first group of the requested family and edition; FAZ groups count only when
		// their parent id is -1. The latest issue, or its regional variant, is downloaded when its
		// status is 0, then the kiosk opens for that group; true comes back only when the kiosk is
		// shown.
		match = DeeplinkHelper.parseDeeplink(segments, "download/:group/latest/:type");
		if (match != null){
			String groupType = match.get("group"), type = match.get("type");
			if (groupType == null || type == null) {
				return false;
			}
			groupType = groupType.toLowerCase(Locale.GERMAN);
			Group resGroup = null;
			if (App.get().getState() == null
					|| App.get().getState().getPdfPlaces() == null)
				return false;
			for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
				if ((groupType.equalsIgnoreCase("faz") && FAZUserIssuesPolicy.isFAZ(g) && g.getParentGroupId() == -1)
						|| (groupType.equalsIgnoreCase("fas") && FAZUserIssuesPolicy.isFAS(g))
						|| (groupType.equalsIgnoreCase("woche") && FAZUserIssuesPolicy.isWOCHE(g))) {
					if ((type.equalsIgnoreCase("multimedia") && FAZUserIssuesPolicy.isHTML(g))
							|| (type.equalsIgnoreCase("epaper") && FAZUserIssuesPolicy.isPDF(g))) {
						resGroup = g;

						Issue doc = resGroup.getLatestDoc();
						Issue regIssue = doc != null ? FAZUserIssuesPolicy.getRegionalIssue(doc) : null;
						if (regIssue != null)
							doc = regIssue;
						if (doc != null && doc.getDir().getStatus() == 0) {
							App.get().getIssueActionPolicy().downloadIssue(doc, this);
						}
						break;
					}
				}
			}
			if (resGroup != null && currentMainActivity != null) {
				currentMainActivity.showKiosk(resGroup);
				return true;
			}
			return false;
		}

		// No route matched, so processDeeplinkImpl reports the link as unhandled.
		return null;
	}

	/**
	 * Runs the stored link once and always clears it, so a second call does nothing.
	 */
	public void handlePendingDeeplink() {
		if (mPendingDeeplink != null) {
			processDeeplink(mPendingDeeplink);
		}
		mPendingDeeplink = null;
	}

	/**
	 * Public entry that records the request as pending before opening, so access and directory
	 * events can complete it later; the activity also serves as the sender.
	 */
	public boolean openIssue(P4PBaseActivity act, Issue issue, String articleId) {
		mIssueOpenPending = issue;
		mArticleIdOpenPending = articleId;
		mSenderPending = act;
		return performOpenIssue(act, issue, articleId, act);
	}

	/**
	 * Overwrites any earlier link not yet processed.
	 */
	public void setPendingDeeplink(String deeplink) {
		mPendingDeeplink = deeplink;
	}
}
