/*
 * Adapts Google Play Billing to the PayLib interface: it connects a BillingClient, loads product
 * details into SkuItems, launches purchases and subscription upgrades, verifies purchase
 * signatures, and restores or consumes owned purchases. Work runs in executor tasks that first
 * wait for the client to be ready and then call the asynchronous billing API, whose callbacks
 * finish the job. One purchase may be active at a time through the shared mCurrPurchaseOp, and one
 * restore or consume job through mCurrRestore. Purchase results arrive in onPurchasesUpdated, pass
 * through handlePurchase and end in endAsyncPurchaseOp. Outcomes go out as EV events, and the
 * app's access model gets pending purchase tags added or removed.
 */
package com.obnomex.paylib.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.GooglePlayPurchaseTag;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.LegacyPurchaseTag;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.access.AccessModelBuilder;
import com.obnomex.paylib.Base64;
import com.obnomex.paylib.Base64DecoderException;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.BasePayLib.PayLibItemDataListener;
import com.obnomex.paylib.BasePayLib.PayLibPurchaseListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The instance is its own purchase-update, consume and acknowledge listener. As a result, every
 * BillingClient callback not given an explicit listener, including those for consume and
 * acknowledge calls made during restores, comes back here.
 */
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener,
        ConsumeResponseListener, AcknowledgePurchaseResponseListener {


    /**
     * Logged when the billing service reports a disconnect, just before evPayLibInitDone is posted
     * with false.
     */
    public static final String NO_SERVICE_ERROR = "PayLibGoogleApi5->no Play service to bind!";


    /**
     * Base64 text of an X.509-encoded public key. Every verifyPurchase call decodes it again
     * through generatePublicKey, so a malformed value makes each verification fail rather than
     * failing at construction.
     */
    protected String mBase64PublicKey;
    /**
     * Set only in onBillingSetupFinished. PurchaseTask refuses to start and RestoreTask skips the
     * in-app query while this is false.
     */
    protected boolean mBillingSupported = false;
    /**
     * True only when base billing is supported and the SUBSCRIPTIONS feature check also answered
     * OK. It gates subscription purchases and the subscription restore query.
     */
    protected boolean mSubscriptionSupported = false;
    /**
     * The single purchase in flight. startAsyncPurchaseOp sets it only when it is null, and
     * endAsyncPurchaseOp always clears it. handlePurchase and onPurchasesUpdated read it to match
     * billing results to the request.
     */
    protected PurchaseOp mCurrPurchaseOp = null;
    /**
     * Tags keyed by store product id. setRestoredPurchaseTags replaces the whole map and
     * handlePurchase adds to it. It stays null until the first restore finishes, which is why
     * PurchaseTask checks it for null before lookups.
     */
    protected HashMap<String, GooglePlayPurchaseTag> mPurchaseTags;
    /**
     * Purchase objects keyed by store product id. PurchaseTask reads purchase tokens from it when
     * a consumable is already owned.
     */
    protected HashMap<String, Purchase> mPurchases;
    /**
     * Non-null while a restore or consume job runs. Every consume and restore entry point returns
     * false while it is set, and RestoreTask.onPostExecute clears it.
     */
    protected RestoreTask mCurrRestore;
    /**
     * Load tasks stay here from loadItemData until onTaskFinished removes them. All access locks
     * on the list itself because callbacks and callers run on different threads.
     */
    protected List<LoadItemTask> mCurrLoadTasks = new ArrayList<>();
    /**
     * Created lazily in connect and set back to null by shutdown. Tasks reach it through
     * getBillingClient.
     */
    private BillingClient mBillingClient;


    /**
     * The connection starts right away, so evPayLibInitDone can fire soon after construction and
     * before any task runs.
     */
    public PayLibGooglePlayApi(Context context, String base64PublicKey) {
        super(context);

        mBase64PublicKey = base64PublicKey;

        connect();
    }

    /**
     * Can return null after shutdown. PayLibTask.onPreExecute calls connect in that case before
     * doInBackground uses the client.
     */
    private BillingClient getBillingClient() {
        return mBillingClient;
    }


    /**
     * Locks on the instance so concurrent callers cannot build two clients. While a client exists,
     * even a disconnected one, the call does nothing. The listener set on the builder sends all
     * purchase results to onPurchasesUpdated.
     */
    protected void connect() {
        synchronized (this) {
            if (mBillingClient == null) {
                mBillingClient = BillingClient.newBuilder(mCtx)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingServiceDisconnected() {
                        App.logf("PayLib", NO_SERVICE_ERROR);
                        // The client is not rebuilt here and stays non-null, so a later connect
                        // call will not replace it. Only shutdown followed by a new connect builds
                        // a fresh client.
                        EV.post("evPayLibInitDone", Boolean.FALSE);

                    }

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // Both flags are cleared first, so a failed or repeated setup never leaves
                        // an earlier true value in place.
                        mBillingSupported = false;
                        mSubscriptionSupported = false;

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mBillingSupported = true;

                            // Subscription support is queried only once base billing answered OK,
                            // which keeps mSubscriptionSupported false whenever mBillingSupported
                            // is false.
                            if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                mSubscriptionSupported = true;
                            }
                        }

                        // Consumers learn of readiness only through this event, which carries the
                        // final base billing flag.
                        EV.post("evPayLibInitDone", mBillingSupported);
                    }
                });
            }
        }
    }

    /**
     * Does nothing when no access policy or model exists or when the object is not a PurchaseTag.
     * The model is rebuilt and installed only when removePending reports a change, which avoids
     * needless model updates for unknown tags.
     */
    protected void removePendingPurchaseTag(Object o) {
        if (App.get().getAccessPolicy() == null || App.get().getAccessPolicy().getAccessModel() == null) {
            return;
        }

        if (o instanceof PurchaseTag) {
            AccessModelBuilder modelBuilder = App.get().getAccessPolicy().getAccessModel().modify();
            if (modelBuilder.removePending((PurchaseTag) o)) {
                AccessModel model = modelBuilder.build();
                App.get().getAccessPolicy().setAccessModel(model, false);
            }
        }
    }

    /**
     * Mirror of removePendingPurchaseTag. It marks a tag as pending in the access model while a
     * billing flow is open or just finished, and installs a new model only if addPending reports a
     * change.
     */
    protected void addPendingPurchaseTag(Object o) {
        if (App.get().getAccessPolicy() == null || App.get().getAccessPolicy().getAccessModel() == null) {
            return;
        }

        if (o instanceof PurchaseTag) {
            AccessModelBuilder modelBuilder = App.get().getAccessPolicy().getAccessModel().modify();
            if (modelBuilder.addPending((PurchaseTag) o)) {
                AccessModel model = modelBuilder.build();
                App.get().getAccessPolicy().setAccessModel(model, false);
            }
        }
    }

    /**
     * Returns true only when both signature checks pass. Null signed data, or a null or empty
     * signature, gives false without any check. Any Throwable, including the
     * IllegalArgumentException that generatePublicKey throws for a bad key, is turned into false.
     */
    protected boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (signedData == null) {
            return false;
        }
        boolean verified = false;
        try {
            if (!TextUtils.isEmpty(signature)) {
                PublicKey key = generatePublicKey(base64PublicKey);
                verified = verify(key, signedData, signature);
                if (!verified)
                    Log.e("PayLib", "signature does not match data.");

                if (verified) {
                    // The signed bytes go in as verify2's first argument and the key as its
                    // second, matching how verify2 uses its parameters: the first is fed to update
                    // and the second to initVerify. A Base64 decoding error here is caught below.
                    if (verify2(signedData.getBytes(), key, Base64.decode(signature)) == false) {
                        verified = false;
                    }
                }
            }
        } catch (Throwable e) {
            verified = false;
        }
        return verified;
    }

    /**
     * Repeats the signature check through reflection. The class names, method names, byte-array
     * type and algorithm all come from the app's constants object at runtime. Despite the
     * parameter names, the first argument is the data passed to update and the second is the key
     * passed to initVerify. The result is true unless the verify call returns Boolean.FALSE. Any
     * lookup or invocation failure prints a stack trace and gives false.
     */
    protected boolean verify2(byte[] key, Object data, byte[] signature) {

        boolean ret = false;
        try {
            Class<?> clsSignature;
            Class<?> clsPublicKey;
            clsSignature = Class.forName(App.get().getP4PLibConsts().GPIAB3_SIGNATURE_CLASS());

            clsPublicKey = Class.forName(App.get().getP4PLibConsts().GPIAB3_PUBLICKEY_CLASS());

            Method methGetInstance = clsSignature.getDeclaredMethod(App.get().getP4PLibConsts().GPIAB3_GETINSTANCE_METHOD(), String.class);
            // If the looked-up factory method is static, Method.invoke ignores the receiver passed
            // here, so only the algorithm name matters.
            Object objSignature = methGetInstance.invoke(this, App.get().getP4PLibConsts().GPIAB3_SIGNATURE_ALGORITHM());

            /* initVerify */
            Method methInitVerify = objSignature.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_INITVERIFY_METHOD(),
                    new Class[]{clsPublicKey});

            /* update and verify: */
            Method methUpdate = objSignature.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_UPDATE_METHOD(),
                    new Class[]{Class.forName(App.get().getP4PLibConsts().GPIAB3_BYTEARRAY_TYPE())});
            Method methVer = objSignature.getClass().getMethod(App.get().getP4PLibConsts().GPIAB3_VERIFY_METHOD(),
                    new Class[]{Class.forName(App.get().getP4PLibConsts().GPIAB3_BYTEARRAY_TYPE())});

            // initVerify must come before update, and update before verify. The Signature contract
            // rejects other orders with an exception, which the catch below would turn into false.
            methInitVerify.invoke(objSignature, data);
            methUpdate.invoke(objSignature, key);
            // A Boolean.TRUE result gives true. A null result would throw on equals and end in the
            // catch as false.
            ret = methVer.invoke(objSignature, new Object[]{signature}).equals(Boolean.FALSE) == false;
        } catch (Throwable e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Standard java.security check with the algorithm named by the constants object. getBytes uses
     * the platform default charset, which must match how the signed JSON was encoded. Each listed
     * checked exception is logged and mapped to false, while unchecked ones reach the caller's
     * catch.
     */
    protected boolean verify(PublicKey key, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(App.get().getP4PLibConsts().GPIAB3_SIGNATURE_ALGORITHM());
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Log.e("PayLib", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PayLib", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("PayLib", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("PayLib", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Decodes the Base64 key and builds it as an X.509 SubjectPublicKeyInfo with the configured
     * key algorithm. A missing algorithm throws RuntimeException, and bad Base64 or a bad key spec
     * throws IllegalArgumentException. Callers in this class catch Throwable, so each of these
     * ends as a failed verification.
     */
    protected PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(App.get().getP4PLibConsts().GPIAB3_KEY_FACTORY_ALGORITHM());
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("PayLib", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("PayLib", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Locks on the instance to claim the single purchase slot. It returns null while another
     * purchase is active, and that null later makes PurchaseTask.doInBackground return false and
     * getRequestId return null.
     */
    protected PurchaseOp startAsyncPurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag) {
        synchronized (this) {
            if (mCurrPurchaseOp == null) {
                return mCurrPurchaseOp = new PurchaseOp(listener, item, tag);
            } else {
                return null;
            }
        }
    }

    /**
     * Works on the current op's item rather than the argument: it stores the order id and token
     * there, then notifies the op's listener. The finally block frees the slot even if the
     * listener throws, so a failing listener cannot block later purchases.
     */
    protected void endAsyncPurchaseOp(SkuItem item, boolean success, String orderId, String purchaseToken) {
        synchronized (this) {
            try {
                if (mCurrPurchaseOp != null) {
                    mCurrPurchaseOp.item.setTransactionId(orderId);
                    mCurrPurchaseOp.item.setGooglePlayToken(purchaseToken);

                    if (mCurrPurchaseOp.listener != null) {
                        mCurrPurchaseOp.listener.payLibPurchaseResult(mCurrPurchaseOp.requestId, mCurrPurchaseOp.item, success, mCurrPurchaseOp.tag);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Clearing the op here is what lets the next startAsyncPurchaseOp succeed.
                mCurrPurchaseOp = null;
            }
        }
    }

    @Override
    public PurchaseTag createNewPurchaseTag(AboProduct product, Issue issue) {
        // Tags made here are GooglePlayPurchaseTag instances, which is what purchaseItem and
        // upgradeItem require before starting a task.
        return new GooglePlayPurchaseTag(product, issue);
    }

    @Override
    public PurchaseTag createNewPurchaseTag(IssueBundle bundle) {
        return new GooglePlayPurchaseTag(bundle);
    }

    @Override
    public PurchaseTag createPurchaseTagFromJson(String json) {
        // Parsing of stored tags is left to GooglePlayPurchaseTag.fromJson.
        return GooglePlayPurchaseTag.fromJson(json);
    }

    /**
     * Tries the current tag type first. If that constructor throws, it falls back to
     * LegacyPurchaseTag without the developer payload, and returns null if both throw. Since the
     * result is typed GooglePlayPurchaseTag, LegacyPurchaseTag must be assignable to it for this
     * to compile.
     */
    public GooglePlayPurchaseTag createRestorePurchaseTag(
            long purchaseTime, String transactionId, String receipt,
            String googlePlusToken, String developerPayload, boolean modern) {
        try {
            return new GooglePlayPurchaseTag(purchaseTime, transactionId, receipt,
                    googlePlusToken, developerPayload, modern);
        } catch (Throwable t) {
            try {
                return new LegacyPurchaseTag(purchaseTime, transactionId,
                        receipt, googlePlusToken, modern);
            } catch (Throwable ti) {
            }
        }
        return null;
    }

    @Override
    public boolean consumeAllPurchases() {
        // Only one restore or consume job may run at a time. A second request is refused rather
        // than queued.
        if (mCurrRestore != null) {
            return false;
        }

        mCurrRestore = new RestoreTask();
        // In consume-all mode both purchase-query listeners consume every verified purchased item
        // instead of restoring it, so no tags are collected.
        mCurrRestore.setConsumeAll();
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());

        return true;
    }

    @Override
    public boolean consumePurchases(List<PurchaseTag> tags) {
        if (mCurrRestore != null) {
            return false;
        }

        if (tags == null || tags.isEmpty()) {
            return false;
        }

        mCurrRestore = new ConsumeTask(tags);
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());

        return true;
    }

    @Override
    public boolean consumePurchases(Set<String> platformProductIds) {
        if (mCurrRestore != null) {
            return false;
        }

        mCurrRestore = new RestoreTask();
        mCurrRestore.setConsume(platformProductIds);
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());

        return true;
    }

    @Override
    public boolean usesPaymentValidation() {
        return true;
    }


    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> platformProductIds,
                             String subscriptionService) {
        // The task is registered before it is executed so that onTaskFinished, which may run on a
        // billing callback thread, always finds it to remove.
        LoadItemTask loadItemTask = new LoadItemTask(listener, platformProductIds);
        synchronized (mCurrLoadTasks) {
            mCurrLoadTasks.add(loadItemTask);
        }
        loadItemTask.executeOnExecutor(App.get().getGeneralExecutor());
    }


    @Override
    public boolean restoreManagedItems() {
        if (mCurrRestore != null) {
            return false;
        }

        mCurrRestore = new RestoreTask();
        mCurrRestore.executeOnExecutor(App.get().getGeneralExecutor());

        return true;
    }


    @Override
    public void shutdown() {
        // Locks on the instance to match connect. Setting the client to null makes the next
        // PayLibTask reconnect in onPreExecute. The false init event is posted only when a client
        // actually existed.
        synchronized (this) {
            if (mBillingClient != null) {
                mBillingClient.endConnection();
                mBillingClient = null;
                EV.post("evPayLibInitDone", Boolean.FALSE);
            }
        }
    }

    @Override
    public String purchaseItem(Activity caller, PayLibPurchaseListener listener,
                               SkuItem item, Object tag) {
        // Only a non-null item with a GooglePlayPurchaseTag starts a purchase. Any other input
        // returns null without events. The returned request id is null if another purchase already
        // holds the slot.
        if (item != null && tag instanceof GooglePlayPurchaseTag) {
            PurchaseTask task = new PurchaseTask(caller, listener, item, (PurchaseTag) tag);
            task.executeOnExecutor(App.get().getGeneralExecutor());

            return task.getRequestId();
        }

        return null;
    }

    @Override
    public String purchaseItem(Activity caller, SkuItem item, PurchaseTag tag) {
        // Passes no listener, so the outcome is reported only through EV events.
        return purchaseItem(caller, null, item, tag);
    }

    @Override
    public String upgradeItem(Activity caller, PayLibPurchaseListener listener, SkuItem newItem, Object newTag, Object oldTag) {
        // Both tags must be GooglePlayPurchaseTag. The old tag's Play token later becomes the old
        // purchase token in the subscription update parameters.
        if (newItem != null && newTag instanceof GooglePlayPurchaseTag && oldTag instanceof GooglePlayPurchaseTag) {
            PurchaseTask task = new PurchaseTask(caller, listener, newItem, (PurchaseTag) newTag, (PurchaseTag) oldTag);
            task.executeOnExecutor(App.get().getGeneralExecutor());

            return task.getRequestId();
        }

        return null;
    }

    private static List<SubscriptionOfferDetails> filterBasePlans(List<SubscriptionOfferDetails> allOffers) {
        return filterBasePlansFrom(allOffers);
    }

    /**
     * Base plans are the offers with a null offer id. For example, a product with one base plan
     * and one introductory offer yields a one-element list, which the subscription paths accept.
     */
    private static List<SubscriptionOfferDetails> filterBasePlansFrom(List<SubscriptionOfferDetails> allOffers) {
        List<SubscriptionOfferDetails> basePlans = new ArrayList<>();
        for (SubscriptionOfferDetails offerDetails : allOffers) {
            if (offerDetails.getOfferId() == null) {
                basePlans.add(offerDetails);
            }
        }

        return basePlans;
    }

    private static boolean isPurchaseValid(@NonNull Purchase purchase) {
        // Only the first product of the purchase is checked, and get(0) relies on the purchase
        // listing at least one product.
        return !TextUtils.isEmpty(purchase.getProducts().get(0))
                && !TextUtils.isEmpty(purchase.getPurchaseToken())
                && !TextUtils.isEmpty(purchase.getSignature());
    }

    /**
     * Applies one purchase from a billing-flow result to the active request. Purchases arriving
     * with no active op are ignored. A purchase counts as the requested one if the requested store
     * sku equals either its raw store product id or its base id after optional platform mapping.
     */
    private void handlePurchase(@Nullable Purchase purchase) {
        if (purchase == null) {
            return;
        }

        try {
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            if (mCurrPurchaseOp == null) {
                return;
            }

            String platformProductId = mCurrPurchaseOp.item.getStoreSku();

            // Only the first product id is used, so a purchase holding several products is matched
            // by its first one alone.
            String storeSku = purchase.getProducts().get(0);
            String storeBaseSku = getGoogleSubscriptionBaseSku(storeSku);
            String platformBaseSku;
            if (BasePayLib.getSkuMapping() != null) {
                platformBaseSku = BasePayLib.getSkuMapping().mapToPlatformSku(storeBaseSku);
            } else {
                platformBaseSku = storeBaseSku;
            }
            if (!platformProductId.equals(storeSku) && !platformProductId.equals(platformBaseSku)) {
                // not the proper purchase
                return;
            }

            // Both the PURCHASED state and a valid signature are needed for success. A PENDING
            // purchase, or one failing verification, goes to the failure branch.
            if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                synchronized (mPurchases) {
                    // Recorded so that a later ITEM_ALREADY_OWNED in PurchaseTask can find this
                    // token to consume.
                    mPurchases.put(storeSku, purchase); // the token lookup
                }

                GooglePlayPurchaseTag tag = null;
                // Only a GooglePlayPurchaseTag is updated, marked pending and recorded. For any
                // other tag type the local tag stays null, so the success event carries null.
                if (mCurrPurchaseOp.tag instanceof GooglePlayPurchaseTag) {
                    tag = (GooglePlayPurchaseTag) mCurrPurchaseOp.tag;
                    tag.updateFromPurchase(purchase);
                    addPendingPurchaseTag(tag);

                    synchronized (mPurchaseTags) {
                        mPurchaseTags.put(storeSku, tag);
                    }

                    // A consumable that does not auto-renew is consumed so it can be bought again.
                    // Anything else is acknowledged once, if it has not been already. Both
                    // responses come back to this instance and are only logged.
                    if (tag.isConsumable() && !purchase.isAutoRenewing()) {
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        mBillingClient.consumeAsync(params, this);
                    } else if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        mBillingClient.acknowledgePurchase(params, this);
                    }
                }
                // The op is ended before the delayed event. Because the tag was already copied
                // into a local, clearing mCurrPurchaseOp does not affect what the event carries.
                endAsyncPurchaseOp(mCurrPurchaseOp.item, true, purchase.getOrderId(), purchase.getPurchaseToken());
                EV.postDelayed("evPayLibPurchaseSuccess", tag, 500);
            } else {
                // Here the event reads mCurrPurchaseOp.tag, so it must be posted before
                // endAsyncPurchaseOp clears the op.
                EV.postDelayed("evPayLibPurchaseFailed", mCurrPurchaseOp.tag, 500);
                endAsyncPurchaseOp(mCurrPurchaseOp.item, false, purchase.getOrderId(), purchase.getPurchaseToken());
            }
        } catch (Throwable t) {
        }
    }

    private static void log(String message) {
    }

    private static void log(String message, Throwable error) {
    }


    /**
     * An OK result with a list sends each purchase to handlePurchase. Every other result,
     * including OK with a null list, takes the failure path below.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.e("PayLib", "onPurchasesUpdated result " + billingResult.toString());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else {
            // For a consumable that Play says is already owned, matching purchases in the list are
            // consumed at once, matched by raw id or mapped base id. If none matched or no list
            // came, a consume job by platform id is started instead. That job is not started if a
            // restore is already running.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (mCurrPurchaseOp != null && mCurrPurchaseOp.item != null && mCurrPurchaseOp.item.getStoreSku() != null && mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE) {
                    String platformSku = mCurrPurchaseOp.item.getStoreSku();

                    boolean isConsumed = false;
                    if (list != null) {
                        for (Purchase purchase : list) {
                            String purchaseSku = purchase.getProducts().get(0);
                            String mappedPurchaseSku = getGoogleSubscriptionBaseSku(purchaseSku);
                            if (BasePayLib.getSkuMapping() != null) {
                                mappedPurchaseSku = BasePayLib.getSkuMapping().mapToPlatformSku(mappedPurchaseSku);
                            }

                            if (platformSku.equals(purchaseSku)
                                    || platformSku.equals(mappedPurchaseSku)) {
                                isConsumed = true;

                                ConsumeParams params = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                mBillingClient.consumeAsync(params, this);
                            }
                        }
                    }

                    if (isConsumed == false) {
                        Set<String> platformSet = new HashSet<String>();
                        platformSet.add(platformSku);
                        consumePurchases(platformSet);
                    }
                }
            }

            // For every non-OK result the pending tag is removed from the access model, so the
            // item no longer shows as in progress.
            if (mCurrPurchaseOp != null) {
                removePendingPurchaseTag(mCurrPurchaseOp.tag);
            }
            // Only USER_CANCELED counts as a cancellation. Every other error code is reported as a
            // failure.
            String evType = billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "evPayLibPurchaseCancelled" : "evPayLibPurchaseFailed";
            if (mCurrPurchaseOp != null) {
                // The event is posted before the op is ended, because ending clears
                // mCurrPurchaseOp and the tag would be lost.
                EV.postDelayed(evType, mCurrPurchaseOp.tag, 500);
                endAsyncPurchaseOp(mCurrPurchaseOp.item, false, null, null);
            }
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
        // Consume results for purchases and restores land here and are only logged. Nothing waits
        // for them.
        Log.e("PayLib", "onConsumeResponse result " + billingResult.toString() + " " + s);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Acknowledgement results are only logged, so a failed acknowledgement leaves no trace in
        // state.
        Log.e("PayLib", "onAcknowledgePurchaseResponse result " + billingResult.toString());
    }


    /**
     * A null map is ignored. Otherwise the map replaces mPurchaseTags outright, so tags from
     * earlier restores or purchases are dropped. The event carries a sorted copy of the values,
     * even when it is empty.
     */
    protected void setRestoredPurchaseTags(HashMap<String, GooglePlayPurchaseTag> tags) {
        if (tags != null) {
            mPurchaseTags = tags;
            List<PurchaseTag> orderedTags = new ArrayList<PurchaseTag>(tags.values());
            Collections.sort(orderedTags, PurchaseTag.LATEST_PURCHASE_TIME_COMPARATOR);
            EV.post("evPayLibPurchasesRestored", orderedTags);
        }
    }

    /**
     * Replaces the shared map of Purchase objects. A null argument leaves the old map in place.
     */
    protected void setRestoredPurchaseTokens(HashMap<String, Purchase> tags) {
        if (tags != null) {
            mPurchases = tags;
        }
    }

    /**
     * Reuses the RestoreTask lifecycle: the readiness wait, and mCurrRestore being cleared in
     * onPostExecute. It replaces the query with direct consumption of tokens taken from the given
     * tags. The tags are copied into its own list at construction.
     */
    protected class ConsumeTask extends RestoreTask {

        private List<PurchaseTag> mTags = new ArrayList<>();

        public ConsumeTask(List<PurchaseTag> tags) {
            mTags.addAll(tags);
        }

        protected void onPurchaseConsumed(PurchaseTag tag) {
            removePendingPurchaseTag(tag);
        }

        @Override
        protected boolean performRestore() {

            // Never reached with an empty list through consumePurchases, which already refuses
            // empty input. It gives the task a false result if it happens anyway.
            if (mTags.size() == 0) {
                return false;
            }

            for (PurchaseTag tag : mTags) {
                final String purchaseToken = tag.getGooglePlayToken();
                // Tags with no token, or with non-consumable items, are skipped without any event.
                if (purchaseToken != null && purchaseToken.length() > 0) {

                    if (tag.isConsumable()) {
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                // ITEM_NOT_OWNED counts as done as well, since the purchase is no
                                // longer owned. In both cases the pending tag is removed. Other
                                // errors leave the tag pending.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ||
                                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                    onPurchaseConsumed(tag);
                                }
                            }
                        });
                    }
                }
            }
            // True means only that the requests were sent. The consume callbacks may arrive after
            // the task has finished and mCurrRestore has been cleared.
            return true;
        }
    }

    /**
     * Holds one purchase request. The request id is the creation time in milliseconds as text, so
     * two ops created in the same millisecond share an id.
     */
    protected class PurchaseOp {
        String requestId = "" + System.currentTimeMillis();
        PayLibPurchaseListener listener;
        SkuItem item;
        String productType;
        Object tag;

        protected PurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag) {
            this.listener = listener;
            this.item = item;
            this.tag = tag;
            // Only SUBSCRIPTION maps to the SUBS product type, and every other item type is
            // queried as INAPP.
            productType = item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

            // SkuItemType.ENTITLED and SkuItemType.CONSUMABLE is "inapp" type
        }

    }

    /**
     * Base for the billing tasks: it makes sure a client exists, then waits for it to be ready.
     * Subclasses call super.doInBackground first and give up if it returns false.
     */
    protected abstract class PayLibTask extends P4PSimpleAsyncTask {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs before the background step, so a client removed by shutdown is
            // rebuilt before doInBackground uses it.
            if (getBillingClient() == null) {
                connect();
            }
        }

        @Override
        protected Boolean doInBackground() {
            if (getBillingClient().isReady()) {
                return true;
            }

            // The budget is 2000 ms polled in 50 ms steps, so at most 40 readiness checks follow
            // the first one before the task gives up with false.
            long waitBudget = 2000;
            while (waitBudget > 0) {
                try {
                    Thread.sleep(50);
                } catch (Throwable t) {
                }

                waitBudget -= 50;

                if (getBillingClient().isReady()) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Queries owned in-app and subscription purchases and, depending on its mode, consumes them
     * (all, or those whose ids are in a set) or turns them into restore tags. Two pending flags
     * let performRestore wait on this thread for both asynchronous answers, and the collected maps
     * are then published.
     */
    protected class RestoreTask extends PayLibTask {

        protected boolean mConsumeAll = false;
        protected Set<String> mProductsToConsume = null;
        /**
         * Set to true whenever any verified purchase is processed without an exception, in any
         * mode.
         */
        boolean mResult;
        private boolean mSubscriptionPending = false;
        private boolean mSingleIAPPending = false;
        private HashMap<String, GooglePlayPurchaseTag> restoredPurchaseTags = new HashMap<>();
        private HashMap<String, Purchase> restoredPurchasePurchases = new HashMap<>();
        /**
         * Handles the in-app answer. The billing result code is not checked, so an error answer
         * with no purchases just leaves nothing collected. Unverified or not-yet-purchased entries
         * are skipped.
         */
        private final PurchasesResponseListener mSinglePurchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                for (Purchase purchase : purchases) {

                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    String purchaseToken = purchase.getPurchaseToken();
                    String purchaseProductId = purchase.getProducts().get(0);

                    if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                        try {
                            if (mConsumeAll) {
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                getBillingClient().consumeAsync(params, PayLibGooglePlayApi.this);
                            } else if (mProductsToConsume != null && (mProductsToConsume.contains(purchaseProductId))) {
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                getBillingClient().consumeAsync(params, PayLibGooglePlayApi.this);

                            } else if (isPurchaseValid(purchase) == true) {
                                // managed ONLY
                                GooglePlayPurchaseTag tag = createRestorePurchaseTag(purchase.getPurchaseTime(),
                                        purchase.getOrderId(), purchaseToken, purchaseProductId,
                                        purchase.getDeveloperPayload(), false);
                                // Only tags that could be created are stored, and the tag and the
                                // Purchase always go in under the same product id key.
                                if (tag != null) {
                                    restoredPurchaseTags.put(purchaseProductId, tag);
                                    restoredPurchasePurchases.put(purchaseProductId, purchase);
                                }
                                // Restored purchases are acknowledged if Play reports them as not
                                // yet acknowledged. The response goes to this instance and is only
                                // logged.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    getBillingClient().acknowledgePurchase(params, PayLibGooglePlayApi.this);
                                }
                            }
                            mResult = true;
                        } catch (Throwable t) {
                            Log.e("PayLib", "restore error", t);
                        }
                    }
                }
                // Clearing the flag after the whole loop releases the wait in performRestore only
                // once every purchase has been handled.
                mSingleIAPPending = false;
            }
        };
        /**
         * Handles the subscription answer the same way, except that tags are created with the
         * modern flag set and the consume set is also checked against the mapped base id.
         */
        private final PurchasesResponseListener mSubscriptionPurchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                for (Purchase purchase : purchases) {

                    String signedData = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    String purchaseToken = purchase.getPurchaseToken();
                    String purchaseProductId = purchase.getProducts().get(0);
                    String platformProductBaseId;

                    if ((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            && verifyPurchase(mBase64PublicKey, signedData, signature)) {
                        try {
                            // The versioned store id is reduced to its base id and then mapped to
                            // the platform id when a mapping exists, so consume sets may name
                            // subscriptions in platform terms.
                            platformProductBaseId = getGoogleSubscriptionBaseSku(purchaseProductId);
                            if (BasePayLib.getSkuMapping() != null) {
                                platformProductBaseId = BasePayLib.getSkuMapping().mapToPlatformSku(platformProductBaseId);
                            }

                            if (mConsumeAll) {
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                getBillingClient().consumeAsync(params, PayLibGooglePlayApi.this);
                            } else if (mProductsToConsume != null && (mProductsToConsume.contains(purchaseProductId) || mProductsToConsume.contains(platformProductBaseId))) {
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                getBillingClient().consumeAsync(params, PayLibGooglePlayApi.this);
                            } else if (isPurchaseValid(purchase) == true) {
                                // managed ONLY
                                GooglePlayPurchaseTag t = createRestorePurchaseTag(purchase.getPurchaseTime(),
                                        purchase.getOrderId(), purchaseToken, purchaseProductId,
                                        purchase.getDeveloperPayload(), true);
                                if (t != null) {
                                    restoredPurchaseTags.put(purchaseProductId, t);
                                    restoredPurchasePurchases.put(purchaseProductId, purchase);
                                }

                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    getBillingClient().acknowledgePurchase(params, PayLibGooglePlayApi.this);
                                }
                            }
                            mResult = true;
                        } catch (Throwable t) {
                            Log.e("PayLib", "restore error", t);
                        }
                    }
                }
                mSubscriptionPending = false;
            }
        };


        @Override
        protected Boolean doInBackground() {
            // When the client is not ready within the wait budget, the task ends with false and
            // nothing is queried or published.
            if (super.doInBackground() == false) {
                return false;
            }
            return performRestore();
        }

        /**
         * The wait in performRestore continues while either query is still unanswered.
         */
        protected boolean isRestorePending() {
            return mSubscriptionPending || mSingleIAPPending;
        }

        @Override
        protected void onPostExecute(Boolean param) {
            // mCurrRestore is cleared only here. performRestore called directly, as PurchaseTask
            // does, never reaches this and does not touch mCurrRestore.
            super.onPostExecute(param);

            mCurrRestore = null;
        }

        /**
         * Runs on the calling thread and blocks it. Each pending flag is set before its query is
         * sent, so an answer that arrives quickly cannot be overwritten. A query is sent only when
         * its feature is supported.
         */
        protected boolean performRestore() {
            mResult = false;

            if (mBillingSupported) {
                mSingleIAPPending = true;
                getBillingClient().queryPurchasesAsync(BillingClient.ProductType.INAPP, mSinglePurchaseResponseListener);
            } else {
                mSingleIAPPending = false;
            }

            if (mSubscriptionSupported) {
                mSubscriptionPending = true;
                getBillingClient().queryPurchasesAsync(BillingClient.ProductType.SUBS, mSubscriptionPurchaseResponseListener);
            } else {
                mSubscriptionPending = false;
            }

            // Polling in 100 ms steps, 200 steps make up the budget. After a timeout, whatever has
            // been collected so far is published anyway.
            long waitBudget = 200; // 20 seconds
            while (isRestorePending() && waitBudget > 0) {
                waitBudget--;
                android.os.SystemClock.sleep(100);
            }

            // Both maps are always published, even when empty. In the consume modes nothing is
            // collected, so the shared maps are replaced with empty ones.
            setRestoredPurchaseTags(restoredPurchaseTags);
            setRestoredPurchaseTokens(restoredPurchasePurchases);

            return mResult;
        }

        /**
         * Must be called before the task runs. The listeners read the flag when the query answers
         * arrive.
         */
        public void setConsumeAll() {
            mConsumeAll = true;
        }

        /**
         * The set is kept by reference, not copied, and is checked against product ids as the
         * answers arrive.
         */
        public void setConsume(Set<String> platformProductIds) {
            mProductsToConsume = platformProductIds;
        }
    }


    /**
     * Turns platform product ids into store ids and splits them into in-app and subscription
     * lists. It sends one product-details query per non-empty list and collects SkuItems from both
     * answers. The listener is called once, after the last pending answer, and the task then
     * removes itself from mCurrLoadTasks.
     */
    protected class LoadItemTask extends PayLibTask {
        private final List<SkuItem> mResults = new ArrayList<SkuItem>();
        /**
         * Only products with a one-time offer become items. The price is the micros amount divided
         * by one million, so 1990000 micros becomes 1.99. Results are added while holding the lock
         * on mResults because the two answers may arrive on different threads.
         */
        private final ProductDetailsResponseListener mInAppListener = (billingResult, productsList) -> {
            synchronized (mResults) {
                log("LoadItemTask | inAppListener | billingResult: " + billingResult.getResponseCode() + ", productsList: " + productsList.size() + " - " + productsList);
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productsList) {
                        String storeSku = productDetails.getProductId();
                        log("LoadItemTask | inAppListener | " + storeSku + " | productDetails: " + productDetails);

                        OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        log("LoadItemTask | inAppListener | " + storeSku + " | offerDetails: " + offerDetails);
                        if (offerDetails != null) {
                            String formattedPrice = offerDetails.getFormattedPrice();

                            String productType = productDetails.getProductType();
                            // The store sku is mapped back to the platform id, so callers receive
                            // the ids they asked for.
                            String platformProductId = (BasePayLib.getSkuMapping() == null) ? storeSku : BasePayLib.getSkuMapping().mapToPlatformSku(storeSku);
                            // The product type comes from the returned details. An in-app product
                            // is typed ENTITLED here, including products the app treats as
                            // consumable.
                            SkuItem.SkuItemType skuItemType = productType.equals("subs") ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED;
                            SkuItem item = new SkuItem(platformProductId, skuItemType, false);
                            item.setObject(productDetails);
                            item.setTitle(productDetails.getTitle());
                            item.setDescription(productDetails.getDescription());
                            double price = offerDetails.getPriceAmountMicros() / 1000000d;
                            item.setPriceParsed(formattedPrice, offerDetails.getPriceCurrencyCode(), price);
                            log("LoadItemTask | inAppListener | " + storeSku + " | add result: " + item);
                            mResults.add(item);
                        }
                    }
                }
            }

            // The flag is cleared outside the lock, and onTaskFinished reports only once neither
            // query is pending.
            inAppPending = false;
            onTaskFinished();
        };
        /**
         * For subscriptions, the returned versioned product id is reduced to its base id before
         * being mapped to the platform id. A product is kept only with exactly one base plan and
         * at least one pricing phase, and the first phase supplies the displayed price.
         */
        private final ProductDetailsResponseListener mSubsListener = (billingResult, productsList) -> {
            synchronized (mResults) {
                log("LoadItemTask | subsListener | billingResult: " + billingResult.getResponseCode() + ", productsList: " + productsList.size() + " - " + productsList);
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productsList) {
                        String storeSkuVersioned = productDetails.getProductId();
                        String storeSku = getGoogleSubscriptionBaseSku(storeSkuVersioned);
                        log("LoadItemTask | subsListener | " + storeSku + " | productDetails: " + productDetails);

                        List<SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                        log("LoadItemTask | subsListener | " + storeSku + " | offerDetailsList: " + ((offerDetailsList != null) ? offerDetailsList.size() : null));
                        if (offerDetailsList != null) {
                            List<SubscriptionOfferDetails> basePlans = filterBasePlans(offerDetailsList);

                            // Products with no base plan or with several base plans are skipped,
                            // so they are absent from the listener's results.
                            if (basePlans.size() != 1) {
                                log("LoadItemTask | subsListener | " + storeSku + " | Not supported! Not a single base plan type.");
                                continue;
                            }

                            // The first entry of the full offer list supplies the pricing phases,
                            // not the first entry of the filtered base plans.
                            SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
                            log("LoadItemTask | subsListener | " + storeSku + " | offerDetails: " + offerDetails);

                            List<PricingPhase> pricingPhasesList = offerDetails.getPricingPhases().getPricingPhaseList();
                            log("LoadItemTask | subsListener | " + storeSku + " | pricingPhases: " + pricingPhasesList.size());

                            // If there aren't any pricing phases, we won't have a price to display.
                            if (pricingPhasesList.isEmpty()) {
                                continue;
                            }

                            // The first pricing phase gives the displayed price.
                            PricingPhase firstPricingPhase = pricingPhasesList.get(0);

                            log("LoadItemTask | subsListener | " + storeSku + " | firstPricingPhase: " + firstPricingPhase);

                            String formattedPrice = firstPricingPhase.getFormattedPrice();

                            String productType = productDetails.getProductType();
                            String platformProductId = (BasePayLib.getSkuMapping() == null) ? storeSku : BasePayLib.getSkuMapping().mapToPlatformSku(storeSku);
                            SkuItem.SkuItemType skuItemType = productType.equals("subs") ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED;
                            SkuItem item = new SkuItem(platformProductId, skuItemType, false);
                            item.setObject(productDetails);
                            item.setTitle(productDetails.getTitle());
                            item.setDescription(productDetails.getDescription());
                            // The first phase's micros amount is divided by one million. For
                            // example, 4990000 micros gives a price of 4.99.
                            double price = firstPricingPhase.getPriceAmountMicros() / 1000000d;
                            item.setPriceParsed(formattedPrice, firstPricingPhase.getPriceCurrencyCode(), price);
                            log("LoadItemTask | subsListener | " + storeSku + " | add result: " + item);
                            mResults.add(item);
                        }
                    }
                }
            }

            subscriptionPending = false;
            onTaskFinished();
        };
        /**
         * Store ids queried as INAPP. Subscriptions go to the list below in their versioned form.
         */
        private final List<String> mSkus = new ArrayList<>();// all items except subscriptions
        private final List<String> mSubsSkus = new ArrayList<>();// subscription items only
        /**
         * May be null, in which case results are collected but nobody is told.
         */
        private BasePayLib.PayLibItemDataListener mListener;
        private boolean subscriptionPending;
        private boolean inAppPending;


        /**
         * Without a SKU mapping, ids are just lowercased to form store ids. Subscription ids are
         * converted to their versioned store form, because that is the id Play knows and the
         * subscription listener later reduces again.
         */
        public LoadItemTask(PayLibItemDataListener listener, List<String> platformProductIds) {
            for (String productId : platformProductIds) {
                String storeProductId = (BasePayLib.getSkuMapping() == null) ?
                        productId.toLowerCase() : BasePayLib.getSkuMapping().mapToStoreSku(productId);
                if (PayLibGooglePlayApi.this.isGoogleSubscription(storeProductId)) {
                    mSubsSkus.add(getGoogleSubscriptionVersionedSku(storeProductId));
                } else {
                    mSkus.add(storeProductId);
                }
            }
            log("LoadItemTask | mSkus: " + mSkus);
            log("LoadItemTask | mSubsSkus: " + mSubsSkus);

            mListener = listener;


        }

        /**
         * Returns while either query is unanswered. With an empty id list no query is sent, so
         * this never runs and the listener is never called. The listener receives the live results
         * list, not a copy.
         */
        private void onTaskFinished() {
            if (subscriptionPending || inAppPending) {
                return;
            }
            if (mListener != null) {
                mListener.payLibItemDataLoaded(mResults);
            }
            synchronized (mCurrLoadTasks) {
                mCurrLoadTasks.remove(this);
            }
        }

        @Override
        protected Boolean doInBackground() {
            if (super.doInBackground() == false) {
                return false;
            }

            // The pending flag is set before the query is sent, so a fast answer cannot be
            // followed by the flag being set again.
            if (mSkus.isEmpty() == false) {
                inAppPending = true;
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String sku : mSkus) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, mInAppListener);
            }

            if (mSubsSkus.isEmpty() == false) {
                subscriptionPending = true;
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String sku : mSubsSkus) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, mSubsListener);
            }

            // Returning true means the queries were sent, not that results exist. The listener is
            // the only place results appear.
            return true;
        }
    }

    /**
     * Runs one purchase or subscription upgrade. It claims the purchase slot when constructed,
     * builds billing flow parameters from the ProductDetails that LoadItemTask stored in the item,
     * and launches the flow. If Play reports the item as already owned, it works out whether to
     * report the existing purchase, consume it and buy again, or fail.
     */
    protected class PurchaseTask extends PayLibTask {

        private Activity caller;

        private BillingFlowParams purchaseParams;

        private PurchaseOp purchaseOp;

        /**
         * Token of an owned consumable, found in mPurchases during the already-owned handling. It
         * stays null when none is known.
         */
        private String gpTokenToConsume;

        /**
         * Set only by the upgrade constructor. Its Play token becomes the old purchase token of a
         * subscription update.
         */
        private PurchaseTag oldPurchaseTag;


        public PurchaseTask(@Nullable Activity caller, @NonNull PayLibPurchaseListener listener, @NonNull SkuItem item, PurchaseTag tag) {
            this.caller = caller;

            // The slot is claimed on the constructing thread, so a second purchase requested
            // before this task runs already sees it taken and gets a null op.
            purchaseOp = startAsyncPurchaseOp(listener, item, tag);


            String platformProductId = item.getStoreSku();
            // For subscriptions the versioned store id is recorded as the original store product
            // id, matching the id LoadItemTask queried.
            item.setOriginalStoreProductId(item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? getGoogleSubscriptionVersionedSku(platformProductId) : platformProductId);

        }

        public PurchaseTask(@Nullable Activity caller, @NonNull PayLibPurchaseListener listener, @NonNull SkuItem item, PurchaseTag tag, PurchaseTag oldPurchaseTag) {
            // Runs the normal setup, including claiming the purchase slot, before remembering the
            // purchase being replaced.
            this(caller, listener, item, tag);
            this.oldPurchaseTag = oldPurchaseTag;
        }

        /**
         * With a token, the billing flow is launched only from the consume callback after the
         * consume succeeds, so the old unit is gone before the new purchase starts. With no token,
         * the flow is launched at once. A flow that starts marks the tag pending and posts
         * evPayLibPurchaseInitiated, and any failure goes through onPurchaseFailed.
         */
        private void consumeAndPurchase(String purchaseToken) {

            if (purchaseToken != null) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                getBillingClient().consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (getBillingClient().launchBillingFlow(caller, purchaseParams).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                addPendingPurchaseTag(purchaseOp.tag);
                                EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);
                            } else {
                                onPurchaseFailed();
                            }
                        } else {
                            onPurchaseFailed();
                        }
                    }
                });
            } else {
                if (getBillingClient().launchBillingFlow(caller, purchaseParams).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    addPendingPurchaseTag(purchaseOp.tag);
                    EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);
                } else {
                    onPurchaseFailed();
                }
            }
        }

        /**
         * Reports failure and frees the purchase slot. The event reads the task's own op, so
         * posting before or after ending it gives the same tag.
         */
        private void onPurchaseFailed() {
            if (purchaseOp != null) {
                EV.postDelayed("evPayLibPurchaseFailed", purchaseOp.tag, 500);
                endAsyncPurchaseOp(purchaseOp.item, false, null, null);
            }
        }

        @Override
        protected Boolean doInBackground() {
            // No op means another purchase held the slot at construction, so nothing is launched.
            if (purchaseOp == null)
                return false;

            if (super.doInBackground() == false) {
                return false;
            }

            // These early returns post no event and do not call endAsyncPurchaseOp.
            if (!mBillingSupported) {
                return false;
            }

            if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION && !mSubscriptionSupported) {
                return false;
            }


            // The item must carry the ProductDetails that LoadItemTask attached. Items without
            // them fall through to the final return false.
            if (purchaseOp.item.getObject() != null) {
                Object object = purchaseOp.item.getObject();
                if (object instanceof ProductDetails) {
                    ProductDetails productDetails = (ProductDetails) object;

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                    builder.setProductDetails(productDetails);
                    // A subscription needs an offer token, taken from the first offer of the full
                    // list, and exactly one base plan. In-app products are launched without an
                    // offer token.
                    boolean isSubs = productDetails.getProductType().equals(BillingClient.ProductType.SUBS);
                    if (isSubs) {
                        List<SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                        if (subscriptionOfferDetailsList == null) {
                            log("Not supported subscription! No offer available.");
                            return false;
                        }

                        List<SubscriptionOfferDetails> basePlans = filterBasePlans(subscriptionOfferDetailsList);
                        if (basePlans.size() != 1) {
                            log("Not supported subscription! Not a single base plan type.");
                            return false;
                        }

                        SubscriptionOfferDetails offerDetails = subscriptionOfferDetailsList.get(0);
                        log("PurchaseTask | setup with basePlanId: " + offerDetails.getBasePlanId() + ", offerId: " + offerDetails.getOfferId());

                        builder.setOfferToken(offerDetails.getOfferToken());
                    }
                    productDetailsParamsList.add(builder.build());

                    BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

                    // For an upgrade, Play replaces the subscription identified by the old tag's
                    // token with the new one.
                    if (oldPurchaseTag != null) {
                        paramsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseTag.getGooglePlayToken()).build());
                    }

                    purchaseParams = paramsBuilder.build();

                    // A launch result of OK only means the flow opened. The actual outcome arrives
                    // later in onPurchasesUpdated.
                    BillingResult result = getBillingClient().launchBillingFlow(caller, purchaseParams);
                    if (result.getResponseCode() == BillingResponseCode.OK) {
                        addPendingPurchaseTag(purchaseOp.tag);
                        EV.post("evPayLibPurchaseInitiated", purchaseOp.tag);

                        return true;
                    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        GooglePlayPurchaseTag restoredTag = mPurchaseTags != null ? mPurchaseTags.get(purchaseOp.item.getStoreSku()) : null;
                        try {
                            if (restoredTag == null) {
                                if (new RestoreTask().performRestore()) {
                                    restoredTag = mPurchaseTags != null ? mPurchaseTags.get(purchaseOp.item.getStoreSku()) : null;
                                }
                            }
                            // For consumables, the owned purchase's token is taken from the
                            // restored Purchase map so it can be consumed before buying again.
                            if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE && mPurchases != null && mPurchases.containsKey(purchaseOp.item.getStoreSku())) {
                                gpTokenToConsume = mPurchases.get(purchaseOp.item.getStoreSku()).getPurchaseToken();
                            }
                            // With no restored tag, only a consumable with a known token can go
                            // on, by consuming and repurchasing. Everything else fails.
                            if (restoredTag == null) {
                                if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE && gpTokenToConsume != null) {
                                    consumeAndPurchase(gpTokenToConsume);
                                    return true;
                                } else {
                                    onPurchaseFailed();
                                    return false;
                                }
                            } else if (!restoredTag.isValidForThisAppBuildType()) {
                                consumeAndPurchase(gpTokenToConsume);
                                return true;
                            } else {
                                // The access model is searched by transaction id first, then by
                                // product id and document date.
                                AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
                                List<AccessItem> oldItems = accessModel.getItemsByTransactionId(restoredTag.getTransactionId());

                                if (oldItems.isEmpty()) {
                                    oldItems = accessModel.getItems(restoredTag.getP4PProductId(), restoredTag.getDocDate());
                                }

                                // When the owned purchase has no access items and the tag carries
                                // both a product and an issue, it is added and the model updated.
                                // Failure is reported if the new item did not synchronize.
                                if (oldItems.isEmpty()) {
                                    AboProduct product = restoredTag.getAboProduct();
                                    Issue issue = restoredTag.getIssue();
                                    if (product != null && issue != null) {
                                        AccessModelBuilder accessModelBuilder = accessModel.modify();
                                        AccessItem item = accessModelBuilder.add(restoredTag);
                                        accessModelBuilder.buildAndUpdate();
                                        if (!item.isSynchronized()) {
                                            onPurchaseFailed();
                                            return false;
                                        }
                                    }
                                } else {
                                    // If any existing item is unsynchronized, the model is rebuilt
                                    // and updated once with no changes. Every item is then checked
                                    // again, and any that is still unsynchronized fails the
                                    // purchase.
                                    int notSyncedCounter = 0;
                                    for (int i = 0; i < oldItems.size(); ++i) {
                                        if (!oldItems.get(i).isSynchronized()) {
                                            ++notSyncedCounter;
                                        }
                                    }
                                    if (notSyncedCounter > 0) {
                                        AccessModelBuilder accessModelBuilder = accessModel.modify();
                                        accessModelBuilder.buildAndUpdate();
                                    }
                                    for (int i = 0; i < oldItems.size(); ++i) {
                                        if (!oldItems.get(i).isSynchronized()) {
                                            onPurchaseFailed();
                                            return false;
                                        }
                                    }
                                }
                                // Entitled items, and tags naming the same purchase item, end as
                                // successful using the restored transaction id and token. No
                                // success event is posted on this path. Other items are consumed
                                // and bought again.
                                if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.ENTITLED || ((GooglePlayPurchaseTag) purchaseOp.tag).isSamePurchaseItem(restoredTag)) {
                                    endAsyncPurchaseOp(purchaseOp.item, true, restoredTag.getTransactionId(), restoredTag.getGooglePlayToken());
                                } else {
                                    consumeAndPurchase(gpTokenToConsume);
                                    return true;
                                }

                            }
                        } catch (Throwable t) {
                            onPurchaseFailed();
                        }

                        // True here means the already-owned case was handled, whatever the outcome
                        // reported through events.
                        return true;
                    } else {
                        // Any other launch error reports failure right away. The task still
                        // returns true, because the failure has already been delivered.
                        onPurchaseFailed();

                        return true;
                    }
                }
            }

            // Reached when the item has no ProductDetails. No event is posted and the slot is not
            // freed on this path.
            return false;
        }

        /**
         * Null when the task could not claim the purchase slot, which purchaseItem and upgradeItem
         * pass on to their callers.
         */
        public String getRequestId() {
            return purchaseOp != null ? purchaseOp.requestId : null;
        }
    }
}
