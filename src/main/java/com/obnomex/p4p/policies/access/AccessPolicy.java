/*
 * Decides whether issues are accessible from several sources and keeps a persisted access model in
 * step with store purchases and P4P payment data. Event handlers in uiEvent and the public entry
 * points move network and model work to the general executor. There each path reads the current
 * AccessModel, edits a builder from modify() and finishes with buildAndUpdate. Saves run on the
 * serial executor and skip any model that was replaced meanwhile. External abos live in an
 * id-keyed SparseArray and are checked in the background, each at most once at a time. Coupon and
 * trial requests are objects whose state changes are posted as events for the UI to follow.
 */
package com.obnomex.p4p.policies.access;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.migration.legacyp4p.AboModel;
import com.obnomex.p4p.policies.migration.legacyp4p.AboModel.BuyDates;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.googleplay.PayLibGooglePlayApi;
import com.obnomex.util.DateUtils;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.SimpleGMTDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides which issues the user may read and keeps the access model up to date: store purchases,
 * the payments known to P4P (restore), coupons, trial abos and the external abos (logins, print
 * subscriptions, free mode).
 *
 * An issue is accessible when it is free, when a valid external abo grants it, when a special
 * access key held by the user covers it, when it was bought as a single issue, or when an abo of
 * its group covers its release date. Items not yet confirmed by P4P count only while the app does
 * not use server side payment verification.
 */
public abstract class AccessPolicy implements EvReceiver, DocAccessFilter {

	public static final String TAG = "AccessPolicy";

	/**
	 * Name of the encrypted model file in the storage policy's base data dir.
	 */
	private static final String ACCESS_MODEL_FILE_NAME = "accessModel";
	/**
	 * Set once a trial was activated on this device; canUseProbeAbo reads it only when P4P limits
	 * trials to one per installation.
	 */
	private static final String PREF_PROBE_ABO_USED = "accessPolicyProbeAboUsed";
	/**
	 * Private event that the confirmation popup posts with the TrialAbo as data; uiEvent then
	 * activates it without asking again.
	 */
	private static final String EV_TRIAL_ABO_ACTIVATION_CONFIRMED = "evTrialAboActivationConfirmed";

	/**
	 * Answer of the P4P payments list (E21): {status, payments:[...]}.
	 */
	public static class P4PPaymentsList {
		/**
		 * Null when the request failed; isOk is then false.
		 */
		private final JSONObject mJson;

		public P4PPaymentsList(JSONObject json) {
			mJson = json;
		}

		public JSONObject getJson() {
			return mJson;
		}

		public boolean isOk() {
			// Compared case-insensitively; a missing status counts as "error".
			return mJson != null && mJson.optString("status", "error").equalsIgnoreCase("ok");
		}
	}

	/**
	 * Sends one access item to P4P; true when P4P confirmed it.
	 */
	public interface P4PSyncProtocol {
		boolean syncAccessItemToP4P(AccessItem accessItem, AccessModelBuilder p4PAccessModelBuilder);
	}

	/**
	 * One coupon redemption; every state change is posted as "evCouponRequestStatusUpdate". The state
	 * is applied on the main thread just before that event is delivered there, so each delivery reads
	 * the state it announces.
	 */
	public static class CouponRequest {
		/**
		 * SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS is set once the code is verified but before the
		 * model holds the coupon item; only SUCCESS_ACCESS_UPDATED means access was granted.
		 */
		public enum STATE {
			READY,
			IN_PROGRESS,
			SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS,
			SUCCESS_ACCESS_UPDATED,
			ERROR_REQUEST_OR_COMM_FAILED,
			ERROR_NOT_VALID_YET,
			ERROR_NOT_VALID_FOR_APP,
			ERROR_NOT_EXISTS
		}

		private final String mCode;
		/**
		 * Volatile because it is written on the main thread and read from both the UI and the
		 * worker thread.
		 */
		private volatile STATE mState = STATE.READY;

		protected CouponRequest(String code) {
			mCode = code;
		}

		public String getCode() {
			return mCode;
		}

		public STATE getState() {
			return mState;
		}

		protected void setState(final STATE state) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mState = state;
				}
			});
			EV.post("evCouponRequestStatusUpdate", this);
		}
	}

	/**
	 * Trial ("probe") abo of one group; every state change is posted as "evTrialAboStatusUpdate".
	 */
	public static class TrialAbo {
		/**
		 * States run PRODUCT_CONFIGURED, then AVAILABLE or NOT_AVAILABLE from the check started in
		 * trialAboRequest, then ACTIVATION_IN_PROGRESS and finally ACTIVATED, ACTIVATION_FAILED or
		 * NOT_AVAILABLE.
		 */
		public enum STATE {
			PRODUCT_CONFIGURED,
			PRODUCT_AVAILABLE,
			PRODUCT_NOT_AVAILABLE,
			PRODUCT_ACTIVATION_IN_PROGRESS,
			PRODUCT_ACTIVATED,
			PRODUCT_ACTIVATION_FAILED
		}

		private final AccessPolicy mPolicy;
		private final AboProduct mProduct;
		/**
		 * The issue that led to the request; its group and dates feed the activation.
		 */
		private final Issue mIssue;
		private volatile STATE mState = STATE.PRODUCT_CONFIGURED;

		protected TrialAbo(AccessPolicy policy, AboProduct product, Issue issue) {
			mPolicy = policy;
			mProduct = product;
			mIssue = issue;
		}

		public STATE getState() {
			return mState;
		}

		public AboProduct getProduct() {
			return mProduct;
		}

		public int getGroupId() {
			return mIssue.getGroupId();
		}

		/**
		 * The state is set on the calling thread before the event is posted.
		 */
		protected void setState(STATE state) {
			mState = state;
			EV.post("evTrialAboStatusUpdate", this);
		}

		/**
		 * Activates an available trial; with confirmation the user is asked first.
		 */
		public void activateAbo(boolean withConfirmation) {
			// Any other state is ignored, so a second call during or after activation does
			// nothing.
			if (mState != STATE.PRODUCT_AVAILABLE) {
				return;
			}
			if (withConfirmation) {
				// The popup returns at once; confirmation re-enters through
				// EV_TRIAL_ABO_ACTIVATION_CONFIRMED and uiEvent, which calls activateAbo(false).
				App.get().popups().newMsg(R.string.settingsAbosProbeAbo)
						.setTitle(R.string.probeAboTitle)
						.setPositiveBtn(R.string.ok, EV_TRIAL_ABO_ACTIVATION_CONFIRMED, this)
						.setNegativeBtn(R.string.cancel, null)
						.show();
				return;
			}
			// Set before the worker starts, so the UI and a repeated call see the change at once.
			setState(STATE.PRODUCT_ACTIVATION_IN_PROGRESS);
			App.get().getGeneralExecutor().execute(new Runnable() {
				@Override
				public void run() {
					mPolicy.activateTrialAbo(TrialAbo.this);
				}
			});
		}
	}

	/**
	 * Replaced as a whole; volatile so readers on any thread see the latest, and writes also hold
	 * the policy's monitor that the save task's identity check uses.
	 */
	protected volatile AccessModel mAccessModel;
	/**
	 * Guarded by its own monitor; keyed by abo id, so adding an abo with an existing id replaces
	 * the old one.
	 */
	protected final SparseArray<ExternalAbo> mExternalAbosById = new SparseArray<ExternalAbo>();
	/**
	 * Special access keys from issue id (parent or self) to product id; a key grants access only
	 * while that product is held.
	 */
	protected final Map<Integer, String> mSpecDocAccess = new HashMap<Integer, String>();
	/**
	 * Group id to special access product id, read by hasGroupAccess, hasSpecDocAccess and
	 * getDocAccessProducts.
	 */
	protected final Map<Integer, String> mSpecGroupAccess = new HashMap<Integer, String>();
	/**
	 * verified coupon product id -> code the user entered
	 */
	protected final Map<String, String> mCouponsInProcessing = new HashMap<String, String>();
	/**
	 * Trial requests in flight, guarded by the list itself; an entry leaves when its activation
	 * ends, whether successful or not.
	 */
	protected final List<TrialAbo> mPendingTrialAbos = new ArrayList<TrialAbo>();
	/**
	 * add fails for an abo already in the set, which keeps each abo to one running check.
	 */
	private final Set<ExternalAbo> mExternalAbosInCheck = Collections.synchronizedSet(new HashSet<ExternalAbo>());
	/**
	 * Set by restorePurchases and cleared by the first restore to end, so each request gets one
	 * evRestorePurchasesDone.
	 */
	private final AtomicBoolean mRestoreRequested = new AtomicBoolean(false);
	/**
	 * Own pay lib, created only while no shared BasePayLib instance exists.
	 */
	private BasePayLib mPayLib;

	/////////////////////////////////////////////////////////////////////
	// life cycle

	public void onAppCreated() {
		// Registers for the app, user, pay lib and confirmation events that uiEvent handles.
		EV.register("evAppInitDone", this);
		EV.register("evUserIdEstablished", this);
		EV.register("evUserIdChanged", this);
		EV.register("evPayLibInitDone", this);
		EV.register("evPayLibPurchaseSuccess", this);
		EV.register("evPayLibPurchasesRestored", this);
		EV.register(EV_TRIAL_ABO_ACTIVATION_CONFIRMED, this);

		// the pay lib first: the saved model's purchase tags are read through it
		initPayLib();
		loadSavedAccessModel();
		// The base method only reloads abos that are already registered.
		loadExternalAbos();
	}

	public void onAppSessionStarted() {
		checkExternalAbosIfNeeded();

		final AccessModel model = getAccessModel();
		// Only when unconfirmed items remain is a rebuild started on the general executor; the
		// calling thread just checks.
		if (model != null && !model.modify().getUnsyncedItems().isEmpty()) {
			App.get().getGeneralExecutor().execute(new Runnable() {
				@Override
				public void run() {
					model.modify().buildAndUpdate();
				}
			});
		}
	}

	public void onAppSessionEnded() {
		AccessModel model = getAccessModel();
		if (model != null) {
			// Saved asynchronously; the save is skipped if the model is replaced before it runs.
			saveAccessModel(model, false);
		}
	}

	/////////////////////////////////////////////////////////////////////
	// access model

	public AccessModel getAccessModel() {
		return mAccessModel;
	}

	public AccessModelBuilder newAccessModelBuilder() {
		return new AccessModelBuilder();
	}

	protected File getAccessModelFile() {
		return new File(App.get().getStoragePolicy().getBaseDataDir(), ACCESS_MODEL_FILE_NAME);
	}

	protected void loadSavedAccessModel() {
		AccessModelBuilder builder = newAccessModelBuilder();
		File file = getAccessModelFile();
		// A missing file leaves the empty builder, so a first start gets an empty model.
		if (file.exists()) {
			try {
				// Decrypted with the app's model password; a null stream is treated like a missing
				// file.
				InputStream in = FilesUtil.openCryptedFileInputStream(file, App.get().getAppConsts().ACCESS_MODEL_PASSWORD());
				if (in != null) {
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						int read;
						// Reads until read returns 0 or -1, and decodes the bytes as UTF-8 only
						// once the whole file is in memory.
						while ((read = in.read(buffer)) > 0) {
							bytes.write(buffer, 0, read);
						}
						builder.loadFromJson(new JSONObject(new String(bytes.toByteArray(), Charset.forName("UTF-8"))));
					} finally {
						in.close();
					}
				}
			} catch (Throwable t) {
				App.logf(TAG, "loading the saved access model failed", t);
				// Any read, decrypt or parse failure discards partial data and starts from an
				// empty model instead of failing app creation.
				builder = newAccessModelBuilder();
			}
		}
		synchronized (this) {
			mAccessModel = builder.build();
		}
	}

	public void setAccessModel(AccessModel newAccessModel) {
		setAccessModel(newAccessModel, true);
	}

	/**
	 * Replaces the model and saves it. With docAccessChanged "evDocAccessUpdated" is posted;
	 * changes of the pending purchase tags alone pass false.
	 */
	public void setAccessModel(AccessModel newAccessModel, boolean docAccessChanged) {
		// A null model is ignored: no replacement, no save and no event.
		if (newAccessModel == null) {
			return;
		}
		synchronized (this) {
			mAccessModel = newAccessModel;
		}
		// Always saved asynchronously; a later setAccessModel call turns this save into a no-op
		// through the identity check.
		saveAccessModel(newAccessModel, false);
		if (docAccessChanged) {
			EV.post("evDocAccessUpdated", null);
		}
	}

	/**
	 * With synchronous true the write runs on the calling thread and has finished when the method
	 * returns.
	 */
	public void saveAccessModel(final AccessModel accessModel, boolean synchronous) {
		if (accessModel == null) {
			return;
		}
		Runnable save = new Runnable() {
			@Override
			public void run() {
				// Holding the policy monitor keeps the identity check and the write from
				// interleaving with a model swap.
				synchronized (AccessPolicy.this) {
					// an older model queued behind a newer one is not written
					if (accessModel != mAccessModel) {
						return;
					}
					try {
						// Serialises the whole model as UTF-8 JSON before opening the encrypted
						// stream.
						byte[] data = accessModel.toJson().toString().getBytes(Charset.forName("UTF-8"));
						OutputStream out = FilesUtil.openCryptedFileOutputStream(getAccessModelFile(), App.get().getAppConsts().ACCESS_MODEL_PASSWORD());
						try {
							out.write(data);
							out.flush();
						} finally {
							out.close();
						}
					} catch (Throwable t) {
						App.logf(TAG, "saving the access model failed", t);
					}
				}
			}
		};
		if (synchronous) {
			save.run();
		} else {
			App.get().getP4PSerialExecutor().execute(save);
		}
	}

	/////////////////////////////////////////////////////////////////////
	// pay lib and purchases

	protected void initPayLib() {
		// Both checks keep a repeated call from creating a second pay lib; a failed creation
		// leaves mPayLib null, and purchase then returns null.
		if (BasePayLib.get() == null && mPayLib == null) {
			try {
				mPayLib = new PayLibGooglePlayApi(App.get(), App.get().getAppConsts().GOOGLE_PUBLIC_KEY());
			} catch (Throwable t) {
				App.logf(TAG, "pay lib init failed", t);
			}
		}
	}

	protected BasePayLib getPayLib() {
		// A globally registered pay lib wins over the one created here.
		return BasePayLib.get() != null ? BasePayLib.get() : mPayLib;
	}

	/**
	 * Store purchase of a product for an issue; null when the store cannot take the purchase.
	 */
	public PurchaseTag purchase(AboProduct product, Issue issue) {
		BasePayLib payLib = getPayLib();
		if (payLib == null || product == null) {
			return null;
		}
		SkuItem sku = product.getSku();
		// Without a SKU the price is not loaded yet; loading is started and no purchase begins on
		// this call.
		if (sku == null) {
			product.loadPrice();
			return null;
		}
		// The tag carries product and issue through the store flow; a PurchaseTag delivered with
		// evPayLibPurchaseSuccess goes to onPurchaseSuccess.
		PurchaseTag tag = payLib.createNewPurchaseTag(product, issue);
		if (tag == null) {
			return null;
		}
		// A null answer from the pay lib means the purchase flow did not start.
		if (payLib.purchaseItem(App.get().getCurrentActivity(), sku, tag) == null) {
			return null;
		}
		return tag;
	}

	/**
	 * Restores the purchases known to the store and to P4P; "evRestorePurchasesDone" follows the
	 * first restore that ends. P4P is asked at once, as the store may never answer; the store's tags
	 * are merged when they come ("evPayLibPurchasesRestored").
	 */
	public void restorePurchases() {
		// Set before both requests, so whichever restore ends first posts the done event.
		mRestoreRequested.set(true);
		BasePayLib payLib = getPayLib();
		if (payLib != null) {
			// The store answers asynchronously with evPayLibPurchasesRestored, whose tags run
			// through restore.
			payLib.restoreManagedItems();
		}
		App.get().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				restore(null);
			}
		});
	}

	/**
	 * Merges the P4P payments list and the store tags (if any) into the model.
	 */
	protected void restore(List<PurchaseTag> storeTags) {
		boolean success = false;
		try {
			AccessModel model = getAccessModel();
			// Edits a builder of the current model; without a model a fresh builder is used.
			AccessModelBuilder builder = model != null ? model.modify() : newAccessModelBuilder();
			P4PPaymentsList payments = loadP4PPaymentsList();
			// Missing or failed P4P data is not applied, but the store tags below still are.
			if (payments != null && payments.isOk()) {
				builder.setRestored(payments);
			}
			if (storeTags != null) {
				builder.setRestored(storeTags);
				if (payments == null || !payments.isOk()) {
					// without P4P data the store tags are added as they are
					for (PurchaseTag tag : storeTags) {
						// Tags for another build type are skipped, and a transaction already in
						// the builder is not added twice.
						if (tag.isValidForThisAppBuildType() && builder.getItemsByTransactionId(tag.getTransactionId()).isEmpty()) {
							AccessItem item = builder.add(tag);
							if (item != null) {
								onStorePurchaseCompleted(item, tag);
							}
						}
					}
				}
			}
			// Restore data is processed only after both sources are set, and then the result is
			// built.
			builder.processRestoreData();
			builder.buildAndUpdate();
			// No payments url counts as success; a failed P4P request counts as failure even when
			// store tags were merged.
			success = payments == null || payments.isOk();
		} catch (Throwable t) {
			App.logf(TAG, "restore failed", t);
		}
		// one done event per request, also when two restores end at the same time
		if (mRestoreRequested.getAndSet(false)) {
			EV.post("evRestorePurchasesDone", success);
		}
	}

	protected P4PPaymentsList loadP4PPaymentsList() {
		P4PAppData appData = getAppData();
		// No app data or no payments url gives null.
		String url = appData != null ? appData.paymentsListUrl() : null;
		if (url == null) {
			return null;
		}
		JSONObject json = requestJson(App.get().p4pHttp().p4pGET(Uri.parse(url)));
		// A failed request gives a list with null JSON rather than null, so callers can tell
		// failure (isOk false) from no url (null).
		return json != null ? new P4PPaymentsList(json) : new P4PPaymentsList(null);
	}

	protected void onPurchaseSuccess(PurchaseTag tag) {
		AccessModel model = getAccessModel();
		AccessModelBuilder builder = model != null ? model.modify() : newAccessModelBuilder();
		// Added at once; whether it grants access before P4P confirms it depends on isItemInForce.
		AccessItem item = builder.add(tag);
		if (item != null) {
			onStorePurchaseCompleted(item, tag);
		}
		builder.buildAndUpdate();
	}

	protected boolean usesServerSidePaymentsVerification() {
		P4PAppData appData = getAppData();
		// Server side verification is on exactly when P4P supplies a payments buy url.
		return appData != null && appData.paymentsBuyUrl() != null;
	}

	protected P4PSyncProtocol getP4PSyncProtocol() {
		// A new adapter on each call that only forwards to syncToP4P, so subclasses can change
		// syncing by overriding either method.
		return new P4PSyncProtocol() {
			@Override
			public boolean syncAccessItemToP4P(AccessItem accessItem, AccessModelBuilder builder) {
				return syncToP4P(accessItem, builder);
			}
		};
	}

	/**
	 * Sends the item to the payments url (E21) and takes over the payments P4P answers with.
	 */
	protected boolean syncToP4P(AccessItem item, AccessModelBuilder builder) {
		P4PAppData appData = getAppData();
		String url = appData != null ? appData.paymentsBuyUrl() : null;
		if (url == null) {
			return false;
		}
		// Dates are exchanged with P4P as GMT calendar days.
		SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd", Locale.US);
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", item.getProductId());
		params.put("subscriptionPeriod", Integer.toString(item.getProductSubscriptionPeriod()));
		params.put("groupID", Integer.toString(item.getGroupId()));
		params.put("issueID", Integer.toString(item.getDocId()));
		if (item.getStartDate() != null) {
			params.put("date", sdf.format(item.getStartDate()));
		}
		params.put("days", Integer.toString(item.getDays()));
		params.put("sys", "android");
		putIfNotNull(params, "orderId", item.getOrderId());
		putIfNotNull(params, "gpToken", item.getGpToken());
		putIfNotNull(params, "originalStoreProductId", item.getOriginalStoreProduct());
		// NaN means the price is unknown, and it is left out.
		if (!Double.isNaN(item.getPriceAmount())) {
			params.put("price", Double.toString(item.getPriceAmount()));
		}
		putIfNotNull(params, "currency", item.getPriceCurrency());
		params.put("autoRenewal", item.isAutoRenewal() ? "1" : "0");
		if (item.isCoupon()) {
			// A coupon's order id is the entered code while the coupon is processing, else its
			// product id.
			putIfNotNull(params, "couponCode", getCouponOrderId(item.getProductId()));
		}

		// Blocks until P4P answers, so this method must run off the main thread.
		JSONObject json = requestJson(App.get().p4pHttp().p4pPOST(Uri.parse(url)).postParams(params));
		// Any answer whose status is not "ok" leaves the item unsynced and returns false.
		if (json == null || !json.optString("status", "error").equalsIgnoreCase("ok")) {
			return false;
		}

		// Local dates are the fallback; the last matching purchase in P4P's answer overrides them.
		Date start = item.getStartDate();
		Date end = item.getEndDate();
		int days = item.getDays();
		JSONArray payments = json.optJSONArray("payments");
		if (payments != null) {
			JSONObject purchase = findPurchase(payments, item);
			if (purchase != null) {
				try {
					// The end is start plus days, e.g. 30 days after the start for days 30; a
					// missing "days" keeps the local count, and an unparsable date keeps all local
					// values.
					start = sdf.parse(purchase.getString("date"));
					days = purchase.optInt("days", days);
					Calendar c = DateUtils.getCalendar();
					c.setTime(start);
					c.add(Calendar.DAY_OF_YEAR, days);
					end = c.getTime();
				} catch (Throwable t) {
					// keep the local dates
				}
			}
		}
		// The transaction id from the answer wins; without one the order id is kept.
		item.setSynchronizedWithData(start, end, days, json.optString("transactionId", item.getOrderId()));

		if (payments != null) {
			// Payments P4P knows beyond this item become new items, marked synchronized since
			// their data comes from P4P.
			List<AccessItem> newItems = builder.processPaymentsFromItem(item, payments);
			if (newItems != null) {
				for (AccessItem p4pItem : newItems) {
					p4pItem.setSynchronized(true);
					onNewAccessItemSynchronizedWithP4P(p4pItem, item);
				}
			}
		}
		if (item.isCoupon()) {
			// Ends coupon processing, which drops the entered code from mCouponsInProcessing.
			onCouponItemProcessingCompleted(item);
		}
		return true;
	}

	/**
	 * Matches the group id exactly and the product id case-insensitively, then takes the last
	 * entry of that payment's purchases; the first matching payment with purchases wins.
	 */
	private static JSONObject findPurchase(JSONArray payments, AccessItem item) {
		for (int i = 0; i < payments.length(); i++) {
			JSONObject payment = payments.optJSONObject(i);
			if (payment == null || payment.optInt("groupID", -1) != item.getGroupId()) {
				continue;
			}
			JSONObject product = payment.optJSONObject("product");
			if (product == null || !item.getProductId().equalsIgnoreCase(product.optString("productId"))) {
				continue;
			}
			JSONArray purchases = payment.optJSONArray("purchases");
			if (purchases != null && purchases.length() > 0) {
				return purchases.optJSONObject(purchases.length() - 1);
			}
		}
		return null;
	}

	protected void onTrialAboProcessingCompleted(AccessItem trialItem) {
		// The flag is written before any state change, so listeners of the activation event
		// already see canUseProbeAbo refuse.
		App.get().getDefaultPreferences().edit().putBoolean(PREF_PROBE_ABO_USED, true).apply();
		synchronized (mPendingTrialAbos) {
			// Iterates a copy because matches are removed; every pending trial with the same
			// product id becomes activated.
			for (TrialAbo trialAbo : new ArrayList<TrialAbo>(mPendingTrialAbos)) {
				if (trialAbo.getProduct().getProductId().equalsIgnoreCase(trialItem.getProductId())) {
					mPendingTrialAbos.remove(trialAbo);
					trialAbo.setState(TrialAbo.STATE.PRODUCT_ACTIVATED);
				}
			}
		}
	}

	/**
	 * Hook for subclasses; the base only logs.
	 */
	protected void onStorePurchaseCompleted(AccessItem purchasedItem, PurchaseTag tag) {
		App.logf(TAG, "store purchase completed: " + purchasedItem);
	}

	/**
	 * Hook for subclasses; the base only logs.
	 */
	protected void onNewAccessItemSynchronizedWithP4P(AccessItem p4pItem, AccessItem localItem) {
		App.logf(TAG, "P4P added " + p4pItem + " for " + localItem);
	}

	protected void onCouponItemProcessingCompleted(AccessItem accessItem) {
		removeCouponProductIdFromProcessing(accessItem.getProductId());
	}

	/////////////////////////////////////////////////////////////////////
	// trial abo

	/**
	 * A trial is possible while P4P offers one, the user never had one and (if the app allows
	 * only one per installation) none was activated on this device.
	 */
	public boolean canUseProbeAbo() {
		P4PAppData appData = getAppData();
		if (appData == null) {
			return false;
		}
		// The per-installation limit applies only when P4P asks for it.
		if (appData.paymentsProbeAboOncePerApp() && App.get().getDefaultPreferences().getBoolean(PREF_PROBE_ABO_USED, false)) {
			return false;
		}
		AccessModel model = getAccessModel();
		if (model == null) {
			return false;
		}
		// Any probe abo item in the model, confirmed or not, blocks a new trial.
		for (AccessItem item : model.getItems()) {
			if (item.isProbeAbo()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Prepares the trial abo of the issue's group and checks with P4P whether it is available; null
	 * when the group has no trial product or no trial can be used.
	 */
	public TrialAbo trialAboRequest(Issue selectedIssue) {
		if (selectedIssue == null || selectedIssue.getGroup() == null || !canUseProbeAbo()) {
			return null;
		}
		AboProduct product = selectedIssue.getGroup().getProbeAboProduct(true);
		if (product == null) {
			return null;
		}
		final TrialAbo trialAbo = new TrialAbo(this, product, selectedIssue);
		synchronized (mPendingTrialAbos) {
			// Registered as pending before the check starts, so onTrialAboProcessingCompleted can
			// find it.
			mPendingTrialAbos.add(trialAbo);
		}
		App.get().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The result arrives with evTrialAboStatusUpdate; the returned object stays
				// PRODUCT_CONFIGURED until then, and a NOT_AVAILABLE trial stays in the pending
				// list.
				trialAbo.setState(isTrialAboAvailable(trialAbo) ? TrialAbo.STATE.PRODUCT_AVAILABLE : TrialAbo.STATE.PRODUCT_NOT_AVAILABLE);
			}
		});
		return trialAbo;
	}

	protected boolean isTrialAboAvailable(TrialAbo trialAbo) {
		// Eligibility is checked again on the worker thread, as the model may have changed since
		// the request.
		if (!canUseProbeAbo()) {
			return false;
		}
		P4PAppData appData = getAppData();
		String url = appData != null ? appData.paymentsProbeAboUrl() : null;
		// Without a probe url P4P is not asked and the trial counts as available.
		if (url == null) {
			return true;
		}
		Uri uri = Uri.parse(url).buildUpon()
				.appendQueryParameter("productId", trialAbo.getProduct().getProductId())
				.appendQueryParameter("groupID", Integer.toString(trialAbo.getGroupId()))
				.build();
		JSONObject json = requestJson(App.get().p4pHttp().p4pGET(uri));
		// Available only with an "ok" status and an "available" value above 0; a failed request
		// means not available.
		return json != null && json.optString("status", "error").equalsIgnoreCase("ok") && json.optInt("available", 0) > 0;
	}

	/**
	 * Adds the trial item and syncs it; onTrialAboProcessingCompleted marks the trial activated.
	 */
	protected void activateTrialAbo(TrialAbo trialAbo) {
		if (!canUseProbeAbo()) {
			// another trial was activated meanwhile
			synchronized (mPendingTrialAbos) {
				mPendingTrialAbos.remove(trialAbo);
			}
			trialAbo.setState(TrialAbo.STATE.PRODUCT_NOT_AVAILABLE);
			return;
		}
		try {
			AccessModel model = getAccessModel();
			AccessModelBuilder builder = model != null ? model.modify() : newAccessModelBuilder();
			// Start and length come from the current app date and the selected issue.
			BuyDates buyDates = calcDateAndDays(trialAbo.getProduct(), App.get().currDate(), trialAbo.mIssue);
			AccessItem item = builder.add(trialAbo.getProduct(), buyDates, trialAbo.mIssue, null);
			builder.buildAndUpdate();
			// Only an item that is not confirmed yet and needs no P4P confirmation is completed
			// here.
			if (item != null && !item.isSynchronized() && !usesServerSidePaymentsVerification()) {
				// no P4P confirmation in use: the local item already grants access
				onTrialAboProcessingCompleted(item);
			}
		} catch (Throwable t) {
			App.logf(TAG, "trial abo activation failed", t);
		}
		// Anything short of ACTIVATED, including an exception or an item still waiting for P4P,
		// ends as ACTIVATION_FAILED and leaves the pending list.
		if (trialAbo.getState() != TrialAbo.STATE.PRODUCT_ACTIVATED) {
			synchronized (mPendingTrialAbos) {
				mPendingTrialAbos.remove(trialAbo);
			}
			trialAbo.setState(TrialAbo.STATE.PRODUCT_ACTIVATION_FAILED);
		}
	}

	/**
	 * Start and length of a purchase made at date for the issue.
	 */
	public BuyDates calcDateAndDays(AboProduct product, Date date, Issue issue) {
		if (issue != null) {
			// With an issue, AboModel decides start, end and length.
			return AboModel.calcDateAndDays(product, date, issue);
		}
		// Without an issue the start is the day start of date and the end comes from the product;
		// with no end it falls back to one day later.
		Date start = DateUtils.normalizeToDayStart(date);
		Date end = AboModel.calcEndDate(product, date, date);
		if (end == null) {
			Calendar c = DateUtils.getCalendar();
			c.setTime(start);
			c.add(Calendar.DAY_OF_YEAR, 1);
			end = c.getTime();
		}
		// A single purchase always counts 1 day; other products count the days from start to end.
		int days = product.getType() == AboProduct.TYPE.SINGLE_PURCHASE ? 1 : AboModel.calcDays(start, end);
		return new BuyDates(start, end, days);
	}

	/////////////////////////////////////////////////////////////////////
	// coupons

	/**
	 * Checks the code with P4P and, when it is valid, restores the payments so the coupon access
	 * arrives. Null when coupons cannot be checked.
	 */
	public CouponRequest redeemCoupon(String couponCode) {
		// The code is trimmed, so " AB12 " is checked as "AB12"; blank codes, or apps without a
		// verify url, get null.
		final String code = couponCode != null ? couponCode.trim() : null;
		P4PAppData appData = getAppData();
		if (code == null || code.length() == 0 || appData == null || appData.paymentsCouponVerifyUrl() == null) {
			return null;
		}
		final String url = appData.paymentsCouponVerifyUrl();
		final CouponRequest request = new CouponRequest(code);
		App.get().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				processCoupon(request, url);
			}
		});
		return request;
	}

	protected void processCoupon(CouponRequest request, String url) {
		request.setState(CouponRequest.STATE.IN_PROGRESS);
		// The trimmed code goes to the verify url as the query parameter "code".
		Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("code", request.getCode()).build();
		JSONObject json = requestJson(App.get().p4pHttp().p4pGET(uri));
		// null means the request itself failed.
		if (json == null) {
			request.setState(CouponRequest.STATE.ERROR_REQUEST_OR_COMM_FAILED);
			return;
		}
		if (!json.optString("status", "error").equalsIgnoreCase("ok")) {
			String error = json.optString("error", "");
			// Known error values map to their states, case-insensitively; any other error, or none
			// at all, reads as a code that does not exist.
			if (error.equalsIgnoreCase("NOT_VALID_YET")) {
				request.setState(CouponRequest.STATE.ERROR_NOT_VALID_YET);
			} else if (error.equalsIgnoreCase("NOT_VALID_FOR_APP")) {
				request.setState(CouponRequest.STATE.ERROR_NOT_VALID_FOR_APP);
			} else {
				request.setState(CouponRequest.STATE.ERROR_NOT_EXISTS);
			}
			return;
		}

		// P4P may name the product that the code unlocks; without one the code itself is used as
		// the product id.
		String productId = json.optString("productId", request.getCode());
		// Registered before the restore, so syncToP4P can send the entered code as couponCode for
		// this product.
		addCouponProductIdInProcessing(request.getCode(), productId);
		request.setState(CouponRequest.STATE.SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS);

		// The coupon item arrives only through the P4P payments list; without that list processing
		// ends as a communication failure.
		P4PPaymentsList payments = loadP4PPaymentsList();
		if (payments == null || !payments.isOk()) {
			removeCouponProductIdFromProcessing(productId);
			request.setState(CouponRequest.STATE.ERROR_REQUEST_OR_COMM_FAILED);
			return;
		}
		AccessModel model = getAccessModel();
		AccessModelBuilder builder = model != null ? model.modify() : newAccessModelBuilder();
		builder.setRestored(payments);
		builder.processRestoreData();
		AccessModel updated = builder.buildAndUpdate();

		AccessItem couponItem = null;
		// The last item with the product id wins; none means P4P's payments did not contain the
		// coupon.
		for (AccessItem item : updated.getItems()) {
			if (item.getProductId().equalsIgnoreCase(productId)) {
				couponItem = item;
			}
		}
		if (couponItem != null) {
			onCouponItemProcessingCompleted(couponItem);
			request.setState(CouponRequest.STATE.SUCCESS_ACCESS_UPDATED);
		} else {
			removeCouponProductIdFromProcessing(productId);
			request.setState(CouponRequest.STATE.ERROR_NOT_VALID_FOR_APP);
		}
	}

	protected void addCouponProductIdInProcessing(String enteredCouponProdId, String verifiedCouponProductId) {
		synchronized (mCouponsInProcessing) {
			// Keyed by verified product id and mapped to the entered code; a second code for the
			// same product replaces the first.
			mCouponsInProcessing.put(verifiedCouponProductId, enteredCouponProdId);
		}
	}

	protected void removeCouponProductIdFromProcessing(String verifiedCouponProductId) {
		synchronized (mCouponsInProcessing) {
			mCouponsInProcessing.remove(verifiedCouponProductId);
		}
	}

	/**
	 * Order id of a coupon item: the entered code while it is processed, else the product id.
	 */
	public String getCouponOrderId(String productId) {
		synchronized (mCouponsInProcessing) {
			String code = mCouponsInProcessing.get(productId);
			return code != null ? code : productId;
		}
	}

	/////////////////////////////////////////////////////////////////////
	// access decisions

	/**
	 * Whether the access model grants the product now.
	 */
	public boolean hasProduct(String productId) {
		AccessModel model = getAccessModel();
		if (productId == null || model == null) {
			return false;
		}
		Date now = App.get().currDate();
		for (AccessItem item : model.getItems()) {
			// A single purchase counts whatever the date; other items must contain the current app
			// date.
			if (isItemInForce(item) && item.getProductId().equalsIgnoreCase(productId)
					&& (item.getType() == AccessItem.TYPE.SINGLE || item.containsDate(now))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unconfirmed items count only while P4P does not verify payments.
	 */
	protected boolean isItemInForce(AccessItem item) {
		// Print abos count even when unconfirmed, and every item counts while P4P does not verify
		// payments.
		return item.isSynchronized() || item.getType() == AccessItem.TYPE.PRINT_ABO || !usesServerSidePaymentsVerification();
	}

	public boolean hasDocAccess(Issue issue) {
		if (issue == null) {
			return false;
		}
		// Sources are tried in order and the first that grants access wins: free product, external
		// abos, special keys, single purchase, then group abos at the release date.
		if (issue.hasFreeIssueProduct()) {
			return true;
		}
		if (hasExternalAboAccess(issue)) {
			return true;
		}
		if (hasSpecDocAccess(issue)) {
			return true;
		}
		if (hasPurchasedDoc(issue)) {
			return true;
		}
		Group group = issue.getGroup();
		if (group != null) {
			return hasGroupAccess(group, issue.getReleaseDateFull());
		}
		// Without a Group object only the issue's own group id is consulted, not a parent group.
		return hasGroupAccess(issue.getGroupId(), issue.getReleaseDateFull());
	}

	/**
	 * Single issue bought (the parent issue for sub-issues).
	 */
	protected boolean hasPurchasedDoc(Issue issue) {
		AccessModel model = getAccessModel();
		if (model == null) {
			return false;
		}
		// Sub-issues match a purchase of their parent or of themselves, e.g. sub-issue 12 of
		// parent 10 matches doc id 10 or 12.
		int docId = issue.getParentIdOrSelfId();
		for (AccessItem item : model.getItems()) {
			if (item.getType() == AccessItem.TYPE.SINGLE && isItemInForce(item)
					&& (item.getDocId() == docId || item.getDocId() == issue.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An abo of the group covers the date; a null date asks for any abo of the group.
	 */
	public boolean hasGroupAccess(int groupId, Date accessDate) {
		String specProduct;
		synchronized (mSpecGroupAccess) {
			specProduct = mSpecGroupAccess.get(groupId);
		}
		// A held special product for the group grants access before any abo item is looked at.
		if (specProduct != null && hasProduct(specProduct)) {
			return true;
		}
		AccessModel model = getAccessModel();
		if (model == null) {
			return false;
		}
		// The model selects the candidates by group and date; single purchases are excluded
		// because they belong to one issue.
		for (AccessItem item : model.getItems(groupId, accessDate)) {
			if (item.getType() != AccessItem.TYPE.SINGLE && isItemInForce(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Items of sub-groups are filed under their parent group.
	 */
	public boolean hasGroupAccess(Group group, Date accessDate) {
		if (group == null) {
			return false;
		}
		if (hasGroupAccess(group.getGroupId(), accessDate)) {
			return true;
		}
		// Example: sub-group 7 under parent 3 is checked for 7, then 3; a top group is checked
		// only once.
		int parentId = group.getParentGroupIdOrSelfId();
		return parentId != group.getGroupId() && hasGroupAccess(parentId, accessDate);
	}

	/**
	 * Access through a special access key registered for the issue or its group.
	 */
	public boolean hasSpecDocAccess(Issue issue) {
		if (issue == null) {
			return false;
		}
		String docProduct;
		String groupProduct;
		synchronized (mSpecDocAccess) {
			// Issue keys use the parent id, so a sub-issue shares its parent's special key.
			docProduct = mSpecDocAccess.get(issue.getParentIdOrSelfId());
		}
		synchronized (mSpecGroupAccess) {
			groupProduct = mSpecGroupAccess.get(issue.getGroupId());
		}
		return (docProduct != null && hasProduct(docProduct)) || (groupProduct != null && hasProduct(groupProduct));
	}

	protected void addSpecDocAccess(int issueId, String productId) {
		synchronized (mSpecDocAccess) {
			mSpecDocAccess.put(issueId, productId);
		}
	}

	protected void addSpecGroupAccess(int groupId, String productId) {
		synchronized (mSpecGroupAccess) {
			mSpecGroupAccess.put(groupId, productId);
		}
	}

	public boolean hasExternalAboAccess(Issue issue) {
		for (ExternalAbo abo : getValidExternalAbos()) {
			if (abo.hasDocAccess(issue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The products that grant the issue; empty when it is free or not accessible.
	 */
	public String[] getDocAccessProducts(Issue issue) {
		List<String> products = new ArrayList<String>();
		if (issue == null) {
			return new String[0];
		}
		// Collects from the same sources as hasDocAccess except the free product check.
		for (ExternalAbo abo : getValidExternalAbos()) {
			if (abo.hasDocAccess(issue)) {
				for (String p : abo.getDocAccessProducts(issue)) {
					addOnce(products, p);
				}
			}
		}
		synchronized (mSpecDocAccess) {
			String p = mSpecDocAccess.get(issue.getParentIdOrSelfId());
			if (p != null && hasProduct(p)) {
				addOnce(products, p);
			}
		}
		synchronized (mSpecGroupAccess) {
			String p = mSpecGroupAccess.get(issue.getGroupId());
			if (p != null && hasProduct(p)) {
				addOnce(products, p);
			}
		}
		AccessModel model = getAccessModel();
		if (model != null) {
			int docId = issue.getParentIdOrSelfId();
			// Abo items match the issue's group or its parent group at the release date, as in
			// hasGroupAccess.
			int parentGroupId = issue.getGroup() != null ? issue.getGroup().getParentGroupIdOrSelfId() : issue.getGroupId();
			for (AccessItem item : model.getItems()) {
				if (!isItemInForce(item)) {
					continue;
				}
				if (item.getType() == AccessItem.TYPE.SINGLE) {
					if (item.getDocId() == docId || item.getDocId() == issue.getId()) {
						addOnce(products, item.getProductId());
					}
				} else if ((item.getGroupId() == issue.getGroupId() || item.getGroupId() == parentGroupId)
						&& item.containsDate(issue.getReleaseDateFull())) {
					addOnce(products, item.getProductId());
				}
			}
		}
		return products.toArray(new String[products.size()]);
	}

	private static void addOnce(List<String> list, String s) {
		// Null values are dropped and duplicates kept out, so the order is that of first
		// appearance.
		if (s != null && !list.contains(s)) {
			list.add(s);
		}
	}

	/////////////////////////////////////////////////////////////////////
	// external abos

	/**
	 * Registers the abo under its id (replacing one with the same id). A saved abo gets its state
	 * back; a new one or one due for a check is checked in the background.
	 */
	public void addExternalAbo(ExternalAbo abo) {
		if (abo == null) {
			return;
		}
		// A saved abo restores its state before registration, so later checks and queries see it.
		if (!abo.isNew()) {
			abo.load();
		}
		synchronized (mExternalAbosById) {
			mExternalAbosById.put(abo.getId(), abo);
		}
		// A new abo is always checked; a due check of a saved abo waits until app state exists,
		// then checkExternalAbosIfNeeded runs it on evAppInitDone.
		if (abo.isNew() || (App.get().getState() != null && abo.needsCheck())) {
			checkExternalAbo(abo);
		}
		// Posted even when an abo is replaced.
		EV.post("evDocAccessUpdated", null);
	}

	/**
	 * Removes the abo only while it is the one registered under its id.
	 */
	public void removeExternalAbo(ExternalAbo abo) {
		if (abo == null) {
			return;
		}
		boolean removed = false;
		synchronized (mExternalAbosById) {
			// Identity compare: a newer abo registered under the same id stays in place, so a late
			// removal of an older instance does nothing.
			if (mExternalAbosById.get(abo.getId()) == abo) {
				mExternalAbosById.remove(abo.getId());
				removed = true;
			}
		}
		if (removed) {
			EV.post("evDocAccessUpdated", null);
		}
	}

	public List<ExternalAbo> getAllExternalAbos() {
		// A snapshot taken under the lock; callers iterate it without holding the lock.
		List<ExternalAbo> list = new ArrayList<ExternalAbo>();
		synchronized (mExternalAbosById) {
			for (int i = 0; i < mExternalAbosById.size(); i++) {
				list.add(mExternalAbosById.valueAt(i));
			}
		}
		return list;
	}

	public List<ExternalAbo> getValidExternalAbos() {
		List<ExternalAbo> list = new ArrayList<ExternalAbo>();
		for (ExternalAbo abo : getAllExternalAbos()) {
			if (abo.isValid()) {
				list.add(abo);
			}
		}
		return list;
	}

	public ExternalAbo getFirstValidExternalAbo() {
		for (ExternalAbo abo : getAllExternalAbos()) {
			// The first valid abo in id order, as SparseArray keeps its keys sorted.
			if (abo.isValid()) {
				return abo;
			}
		}
		return null;
	}

	/**
	 * Reloads the saved state of the registered abos; subclasses add their own abos here.
	 */
	protected void loadExternalAbos() {
		for (ExternalAbo abo : getAllExternalAbos()) {
			if (!abo.isNew()) {
				abo.load();
			}
		}
	}

	/**
	 * Checks every registered abo again.
	 */
	public void checkExternalAbos() {
		for (ExternalAbo abo : getAllExternalAbos()) {
			checkExternalAbo(abo);
		}
	}

	protected void checkExternalAbosIfNeeded() {
		for (ExternalAbo abo : getAllExternalAbos()) {
			if (abo.needsCheck()) {
				checkExternalAbo(abo);
			}
		}
	}

	/**
	 * Checks the abo in the background and posts the result ("evExternalAboCheckStatus...", with
	 * "evExternalAboInitialCheckStart" before the first check of a new abo).
	 */
	public void checkExternalAbo(final ExternalAbo abo) {
		// A failed add means a check of this abo is already running, so the call is dropped.
		if (abo == null || !mExternalAbosInCheck.add(abo)) {
			return;
		}
		App.get().getGeneralExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Read before the check, as a VALID result clears the new flag.
					boolean initial = abo.isNew();
					if (initial) {
						EV.post("evExternalAboInitialCheckStart", abo);
					}
					ExternalAbo.EXT_ABO_STATUS status = abo.check();
					switch (status) {
						case VALID:
							abo.setIsNew(false);
							EV.post("evExternalAboCheckStatusValid", abo);
							break;
						case INVALID:
							EV.post("evExternalAboCheckStatusInvalid", abo);
							break;
						default:
							if (initial) {
								// a new login that could not be checked grants nothing
								removeExternalAbo(abo);
							}
							EV.post("evExternalAboCheckStatusFailedToCheck", abo);
							break;
					}
					// Access may change with any outcome, so the update event is always posted.
					EV.post("evDocAccessUpdated", null);
				} finally {
					// Released in finally, so an exception in check does not block later checks of
					// the same abo.
					mExternalAbosInCheck.remove(abo);
				}
			}
		});
	}

	/////////////////////////////////////////////////////////////////////
	// events

	@Override
	public boolean uiEvent(String type, final Object data) {
		// Network and model work from events moves to the general executor; every handled type
		// returns true and others return false.
		if (type.equals("evAppInitDone")) {
			checkExternalAbosIfNeeded();
			EV.post("evDocAccessUpdated", null);
			return true;
		} else if (type.equals("evUserIdEstablished") || type.equals("evUserIdChanged")) {
			// A new or changed user id reloads the P4P payments without store tags; if a restore
			// was requested, this run may be the one that posts its done event.
			App.get().getGeneralExecutor().execute(new Runnable() {
				@Override
				public void run() {
					restore(null);
				}
			});
			return true;
		} else if (type.equals("evPayLibInitDone")) {
			// The store is asked for its items only after a successful init, when data is TRUE.
			if (Boolean.TRUE.equals(data) && getPayLib() != null) {
				getPayLib().restoreManagedItems();
			}
			return true;
		} else if (type.equals("evPayLibPurchaseSuccess")) {
			if (data instanceof PurchaseTag) {
				App.get().getGeneralExecutor().execute(new Runnable() {
					@Override
					public void run() {
						onPurchaseSuccess((PurchaseTag) data);
					}
				});
			}
			return true;
		} else if (type.equals("evPayLibPurchasesRestored")) {
			if (data instanceof List) {
				// Keeps only PurchaseTag entries and gives the worker a list of its own.
				final List<PurchaseTag> tags = new ArrayList<PurchaseTag>();
				for (Object o : (List<?>) data) {
					if (o instanceof PurchaseTag) {
						tags.add((PurchaseTag) o);
					}
				}
				App.get().getGeneralExecutor().execute(new Runnable() {
					@Override
					public void run() {
						restore(tags);
					}
				});
			}
			return true;
		} else if (type.equals(EV_TRIAL_ABO_ACTIVATION_CONFIRMED)) {
			if (data instanceof TrialAbo) {
				((TrialAbo) data).activateAbo(false);
			}
			return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////

	protected static P4PAppData getAppData() {
		AppState state = App.get().getState();
		return state != null ? state.getP4PAppData() : null;
	}

	/**
	 * Runs the request and returns its JSON object (first element of an array), null on failure.
	 */
	protected static JSONObject requestJson(P4PHttp.RequestBuilder request) {
		try {
			// Blocks the calling thread, so callers run it on an executor.
			P4PHttp.Response response = request.processResponseAsString().execSync();
			if (response == null || !response.success() || response.getContentStr() == null) {
				return null;
			}
			String str = response.getContentStr().trim();
			// An array answer yields its first object, so [{"status":"ok"}] reads as that object;
			// an empty array gives null.
			if (str.startsWith("[")) {
				JSONArray array = new JSONArray(str);
				return array.length() > 0 ? array.getJSONObject(0) : null;
			}
			return new JSONObject(str);
		} catch (Throwable t) {
			App.logf(TAG, "request failed", t);
			// Any HTTP or parse failure is logged and becomes null.
			return null;
		}
	}

	private static void putIfNotNull(Map<String, String> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
