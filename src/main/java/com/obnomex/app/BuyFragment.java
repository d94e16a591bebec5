/*
 * Shows a full-screen purchase dialog for one issue and lists subscription or single-issue buy
 * options. Each time the dialog resumes, it finds the group and issue from its arguments and may
 * replace the issue with the one returned by FAZUserIssuesPolicy.getIssueToBuy. If both issues are
 * already accessible, it closes; otherwise it reads the "paywall" JSON app parameter and decides
 * whether to offer only the single-issue option. reloadContent then pairs each Paywall button with
 * an AboProduct and gives the buttons to the adapter, whose click callback starts the purchase
 * through the access policy. Global EV events for purchase results, external subscription checks
 * and restores drive dismissal, the login area and a restore message.
 */
package com.obnomex.app;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.model.Button;
import com.obnomex.app.model.Paywall;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.model.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFragment extends BaseDialogFragment implements View.OnClickListener, EvReceiver {
    public static final String EXTRA_PRODUCT_ID = "productId";

    /**
     * Product value that, in paywall JSON, marks a button as the single-issue purchase rather than
     * a subscription.
     */
    private static final String SINGLE_PRODUCT_ID = "SINGLE";

    private View mCloseBtn;

    private TextView mTitleTextview;

    private RecyclerView mBuySubscriptionOptions;

    private TextView mRestorePurchasesTextview;

    private View mLoginLayout;

    private TextView mLoginButton;
    private SubscriptionOptionsAdapter mBuySubscriptionsAdapter;

    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EVENT_OPEN_ISSUE_ON_LOG_IN_FROM_PAYWALL = "EVENT_OPEN_ISSUE_ON_LOG_IN_FROM_PAYWALL";

    /**
     * Set only when restore is tapped here, so the restore-finished message appears only for
     * restores this dialog started.
     */
    protected boolean mRestorePurchaseStarted = false;
    protected Group mGroup;
    protected Issue mIssue;
    /**
     * The issue the dialog was opened for, before FAZUserIssuesPolicy.getIssueToBuy may swap it;
     * access checks on it decide dismissal after login.
     */
    protected Issue mOriginalIssue;
    /**
     * When true, reloadContent shows only the single-issue paywall instead of the subscription
     * options.
     */
    protected boolean mOnlySingleIssue;
    /**
     * Paywall entries parsed from the "paywall" app parameter on every resume; getPaywallByType
     * searches this list.
     */
    private List<Paywall> mProductsList = new ArrayList<>();

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();

        /**
         * fullscreen
         */
        if (dialog != null) {
            final Window window = dialog.getWindow();

            if (window != null) {
                // Lets the window draw its own status bar background so the transparent color set
                // below takes effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Starts from the current decor flags so unrelated system UI flags are kept.
                int visibility = window.getDecorView().getSystemUiVisibility();

                //Add flags
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                // Together with LAYOUT_STABLE, lets content lay out behind the status bar while
                // insets stay stable.
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                //Remove flags
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                // The status bar becomes transparent over the content; clearing LIGHT_STATUS_BAR
                // above keeps its icons light.
                window.setStatusBarColor(Color.TRANSPARENT);
                window.getDecorView().setSystemUiVisibility(visibility);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            dismiss();
        } else if (v == mLoginButton) {
            getPopupProvider().showLoginFragment(true);
        } else if (v == mRestorePurchasesTextview) {
            App.get().getAccessPolicy().restorePurchases();
            // Marks the restore as started from this dialog; uiEvent clears this flag again on
            // evRestorePurchasesDone.
            mRestorePurchaseStarted = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted once per creation, while trackView in onResume runs on every resume.
        FAZTrackingManager.get().trackPaywallShow();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buy, container, false);

        mCloseBtn = rootView.findViewById(R.id.buy_closeButton);
        mTitleTextview = rootView.findViewById(R.id.buy_title);
        mRestorePurchasesTextview = rootView.findViewById(R.id.buy_RestoreInAppPurchases);

        mCloseBtn.setOnClickListener(this);
        mRestorePurchasesTextview.setOnClickListener(this);

        mBuySubscriptionOptions = rootView.findViewById(R.id.buy_SubscriptionOptionsList);

        mLoginLayout = rootView.findViewById(R.id.buy_loginLayout);
        mLoginButton = rootView.findViewById(R.id.buy_LoginButton);

        mLoginButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle extras = getArguments();
        if ((extras != null) &&
                (App.get().getState() != null) &&
                (App.get().getState().getPdfPlaces() != null)) {

            // A missing extra reads as -1, which makes the lookup find no group, so the dialog
            // closes below.
            mGroup = App.get().getState().getPdfPlaces().findGroupById(extras.getInt(EXTRA_GROUP_ID, -1));
            if (mGroup != null) {
                // If the requested document is not in the group, the group's latest document is
                // used instead.
                mIssue = mGroup.getDocumentById(extras.getInt(EXTRA_DOCUMENT_ID, -1));
                if (mIssue == null) {
                    mIssue = mGroup.getLatestDoc();
                }
                // For a child group, moves to the parent group and picks its document with the
                // same release date; if none matches, mIssue becomes null and the later null check
                // closes the dialog.
                if (mIssue != null && mGroup.getParentGroupId() > 0) {
                    mGroup = mGroup.getParentGroupOrSelf();
                    mIssue = mGroup.getDocumentByDate(mIssue.getReleaseDateFull());
                }
            }
        }

        // Saved before the policy swap so uiEvent can later check access to the issue the user
        // actually asked for.
        mOriginalIssue = mIssue;
        if (mIssue == null) {
            dismiss();
            return;
        } else {
            // The issue to sell may differ from the one opened, so mGroup is taken from the
            // returned issue.
            mIssue = FAZUserIssuesPolicy.getIssueToBuy(mIssue);
            mGroup = mIssue.getGroup();

            // Closes only when both the swapped issue and the opened issue are already accessible.
            if (mIssue.hasAccess() && mOriginalIssue.hasAccess()) {
                dismiss();
                return;
            }
        }

        // A missing "paywall" parameter falls back to "[]", which parses to an empty list and
        // leaves every getPaywallByType call returning null.
        String jsonString = App.get().getState().getP4PAppData().getParameters().optString("paywall", "[]");
        mProductsList.clear();
        mProductsList = parseJsonToPaywall(jsonString);

        // Each option tapped in the list is passed to purchaseProduct.
        mBuySubscriptionsAdapter = new SubscriptionOptionsAdapter(mIssue, this::purchaseProduct);
        mBuySubscriptionOptions.setLayoutManager(new LinearLayoutManager(requireContext()));
        mBuySubscriptionOptions.setAdapter(mBuySubscriptionsAdapter);

        // Defaults to single-issue mode; it is cleared only for the document that comes first
        // after sorting with Sort.Issues.BY_RELEASE_DATE, and only when its matching paywall entry
        // has a subscription button.
        mOnlySingleIssue = true;
        if (mGroup.getDocuments() != null && mGroup.getDocuments().size() > 0) {
            List<Issue> docs = new ArrayList<Issue>(mGroup.getDocuments());
            Collections.sort(docs, Sort.Issues.BY_RELEASE_DATE);
            Issue firstDoc = docs.get(0);

            if (firstDoc.getReleaseDateFull().compareTo(mIssue.getReleaseDateFull()) == 0) {

                JSONObject paywallSubscription = null;
                try {

                    String jsonString2 = App.get().getState().getP4PAppData().getParameters().optString("paywall", "[]");
                    JSONArray buyBind = new JSONArray(jsonString2);
                    for (int i = 0; i < buyBind.length(); i++) {
                        JSONObject jsonbuttons = buyBind.getJSONObject(i);

                        // WOCHE and FAZ groups both match entries of type "faz", FAS matches "fas"
                        // and FAQ matches "singlequaterly"; the first matching entry is used.
                        if ((FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup()) && "faz".equalsIgnoreCase(jsonbuttons.optString("type")))
                                || (FAZUserIssuesPolicy.isFAS(mIssue.getGroup()) && "fas".equalsIgnoreCase(jsonbuttons.optString("type")))
                                || (FAZUserIssuesPolicy.isFAZ(mIssue.getGroup()) && "faz".equalsIgnoreCase(jsonbuttons.optString("type")))
                                || (FAZUserIssuesPolicy.isFAQ(mIssue.getGroup()) && "singlequaterly".equalsIgnoreCase(jsonbuttons.optString("type")))) {
                            paywallSubscription = jsonbuttons;
                        }
                        if (paywallSubscription != null) {
                            break;
                        }
                    }
                } catch (Throwable ignore) {

                }

                if (paywallSubscription != null) {
                    JSONArray buttonsArray = paywallSubscription.optJSONArray("buttons");
                    if (buttonsArray != null) {
                        for (int idx = 0; idx < buttonsArray.length(); idx++) {

                            JSONObject jsonButton;
                            try {
                                jsonButton = buttonsArray.getJSONObject(idx);
                            } catch (JSONException e) {
                                // An array element that is not an object is treated as a button
                                // without a product, which counts as SINGLE in the check below.
                                jsonButton = new JSONObject();
                            }

                            // For example, with two buttons the flag is cleared on the first pass;
                            // one button with product "SINGLE", or with no product key, keeps
                            // single-issue mode, while one button with any other product clears
                            // it.
                            if (buttonsArray.length() > 1 || buttonsArray.length() == 1 && !SINGLE_PRODUCT_ID.equalsIgnoreCase(jsonButton.optString("product", SINGLE_PRODUCT_ID))) {
                                mOnlySingleIssue = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // These registrations deliver the purchase, subscription-check and restore events handled
        // in uiEvent.
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evPayLibPurchaseFailed", this);
        EV.register("evPayLibPurchaseCancelled", this);
        EV.register("evPayLibPurchaseInitiated", this);

        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);

        EV.register("EvAboFallbackStateUpdated", this);
        EV.register("evRestorePurchasesDone", this);

        reloadContent();
        updateLoginBtn();

        // Asks the views to receive window insets again, because the layout extends under the
        // status bar.
        ViewCompat.requestApplyInsets(getView());

        FAZTrackingManager.get().trackView("Kaufen");
    }

    /**
     * Fills the title and option list from the paywall entry that matches the issue's group, using
     * the single or subscription entry types.
     */
    private void reloadContent() {
        if (mOnlySingleIssue) {
            Paywall paywallSingle = null;
            // Attached to the first button only, so the single-issue paywall sells the issue's own
            // single purchase product.
            AboProduct product = mIssue.getSinglePurchaseProduct();
            if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                paywallSingle = getPaywallByType("singlefaz");
            } else if (FAZUserIssuesPolicy.isFAS(mIssue.getGroup())) {
                paywallSingle = getPaywallByType("singlefas");
            } else if (FAZUserIssuesPolicy.isFAZ(mIssue.getGroup())) {
                paywallSingle = getPaywallByType("singlefaz");
            } else if (FAZUserIssuesPolicy.isFAQ(mIssue.getGroup())) {
                paywallSingle = getPaywallByType("singlequaterly");
            }
            // If no entry of the needed type exists or it has no buttons, the title and list stay
            // as they were.
            if (paywallSingle != null && !paywallSingle.getButtons().isEmpty()) {
                List<Button> buttons = paywallSingle.getButtons();
                Button button = buttons.get(0);
                button.setAboProduct(product);
                mTitleTextview.setText(paywallSingle.getHeadline());
                mBuySubscriptionsAdapter.submitList(buttons);
            }
        } else {
            Paywall paywall = null;

            // fill sub products list
            try {
                // Only WOCHE, FAS and FAZ groups get a subscription paywall here; any other group
                // leaves paywall null, so no options are shown.
                if (FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                    paywall = getPaywallByType("faz");
                } else if (FAZUserIssuesPolicy.isFAS(mIssue.getGroup())) {
                    paywall = getPaywallByType("fas");
                } else if (FAZUserIssuesPolicy.isFAZ(mIssue.getGroup())) {
                    paywall = getPaywallByType("faz");
                }
            } catch (Throwable ignore) { }

            Vector<BundleProduct> allProducts = App.get().getState()
                    .getBundleProducts().getAllProducts();
            List<AboProduct> aboProducts = new ArrayList<>();
            List<AboProduct> sourceProducts = mGroup.getParentGroupOrSelf().getProducts();
            // Only products with a subscription period above 1 are kept; the issue's single
            // purchase product is added after them so SINGLE buttons can still resolve.
            for (AboProduct product : sourceProducts) {
                if (product.getSubscribtionPeriod() > 1) {
                    aboProducts.add(product);
                }
            }

            AboProduct singlePurchaseProduct = mIssue.getSinglePurchaseProduct();
            if (singlePurchaseProduct != null) {
                aboProducts.add(singlePurchaseProduct);
            }

            if (paywall != null && !paywall.getButtons().isEmpty()) {
                List<Button> buttons = paywall.getButtons();

                // Each button gets its product from findProduct; a button with no match gets null.
                for (Button button : buttons) {
                    AboProduct aboProduct = findProduct(button.getProduct(), aboProducts, allProducts);
                    button.setAboProduct(aboProduct);
                }

                mTitleTextview.setText(paywall.getHeadline());

                mBuySubscriptionsAdapter.submitList(buttons);
            }
        }
    }

    /**
     * Resolves a button's product string in a fixed order: empty gives null, then "SINGLE" (exact
     * case), then bundle products, then the given products, with product ids compared ignoring
     * case.
     */
    private AboProduct findProduct(@NonNull String productString,
                                   @NonNull List<AboProduct> products,
                                   @NonNull List<BundleProduct> bundles) {

        AboProduct result = null;
        if (productString.length() == 0) {
            return null;
        }

        // Takes the first product with a period of 1 that is available; if none qualifies, the
        // search goes on to match "SINGLE" as a product id.
        if (productString.equals(SINGLE_PRODUCT_ID)) {
            for (AboProduct product : products) {
                if (product.getSubscribtionPeriod() == 1 && product.isAvailable()) {
                    return product;
                }
            }
        }

        // Bundles are searched before regular products, so a bundle whose id matches wins over a
        // regular product with the same id.
        for (BundleProduct product : bundles) {
            if (product.getProductId().equalsIgnoreCase(productString)) {
                return product;
            }
        }

        for (AboProduct product : products) {
            if (product.getProductId().equalsIgnoreCase(productString)) {
                return product;
            }
        }

        return result;
    }

    /**
     * The login area is hidden in free mode, with a valid external subscription, or with
     * auto-login, and shown in every other case.
     */
    private void updateLoginBtn() {
        boolean isFreeMode = FAZApp.get().getAccessPolicy().isFreeMode();
        boolean isEditorialLogin = FAZApp.get().getAccessPolicy().isAutoLogin();

        ExternalAbo externalAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        boolean isExternalSubscription = (externalAbo != null && externalAbo.isValid());

        if (isFreeMode || isExternalSubscription || isEditorialLogin) {
            mLoginLayout.setVisibility(View.GONE);
        } else {
            mLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter callback with a Kotlin Unit return type so it fits the adapter's function parameter.
     */
    private Unit purchaseProduct(AboProduct product) {
        handlePurchase(product);
        return null;
    }

    /**
     * Buys the chosen product for the current issue, but for a bundle moves the target to a newer
     * issue from any group that offers the bundle.
     */
    private void handlePurchase(AboProduct subscriptionPeriod) {
        Issue mIssueToPurchase = mIssue;

        if(subscriptionPeriod instanceof BundleProduct) {
            List<Group> groups = FAZApp.get().getState().getPdfPlaces().getGroups();

            // Compares each group against the running choice, not the first one; for example, with
            // the issue on day 5 and group latest documents on days 7 and 9, the day-9 document is
            // bought.
            for (Group g : groups) {
                if (g.hasProduct(subscriptionPeriod.getProductId())) {
                    Issue latestDoc = g.getLatestDoc();
                    if ((latestDoc != null) &&
                            (latestDoc.getReleaseDateFull().after(mIssueToPurchase.getReleaseDateFull())))  {
                        mIssueToPurchase = latestDoc;
                    }
                }
            }
        }
        App.get().getAccessPolicy().purchase(subscriptionPeriod, mIssueToPurchase);

        // Tracks the issue actually passed to purchase, which may be the newer bundle issue.
        FAZTrackingManager.get().trackPaywallBuyClick(subscriptionPeriod, mIssueToPurchase, "Paywall");
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Events that arrive while the fragment is not attached or is being removed are not
        // handled and report false.
        if (!isAdded() || isRemoving()) {
            return false;
        }
        if (event.equalsIgnoreCase("evPayLibPurchaseSuccess")) {
            // Success events without a PurchaseTag are ignored, but the event is still reported as
            // handled.
            if (data instanceof PurchaseTag) {
                PurchaseTag purchaseTag = (PurchaseTag) data;
                Issue doc = purchaseTag.mDoc;
                if (doc != null) {
                    // Adds the purchased document to the user's issues before the purchase is
                    // tracked and the dialog closes.
                    App.get().getUserIssuesPolicy().addUserIssues(false, doc);
                }

                // TODO Tracking, was fuer ein ProductType ist das hier?
                FAZTrackingManager.get().trackPayment(purchaseTag, doc, "Paywall");

                dismiss();
            }
        } else if (event.equals("evExternalAboCheckStatusValid") ||
                event.equals("evExternalAboCheckStatusInvalid") ||
                event.equals("evExternalAboCheckStatusFailedToCheck") ||
                event.equals("EvAboFallbackStateUpdated")) {
            updateLoginBtn();
            // A changed subscription state may grant access to the issue that was opened; if so,
            // the open-issue event is posted and the dialog closes.
            if (mOriginalIssue != null) {
                if (mOriginalIssue.hasAccess()) {
                    EV.post(EVENT_OPEN_ISSUE_ON_LOG_IN_FROM_PAYWALL, mOriginalIssue);
                    dismiss();
                }
            }
        } else if (event.equals("evRestorePurchasesDone")) {
            // The message appears only if the dialog is visible and the restore began here; the
            // flag is reset either way.
            if (isVisible() && mRestorePurchaseStarted) {
                App.get().popups().newMsg(R.string.restore_finished)
                        .setNeutralBtn(R.string.ok, null).show();
            }
            mRestorePurchaseStarted = false;
        }

        // Every event that reaches this point reports true, including unmatched events.
        return true;
    }

    /**
     * Maps the JSON array to Paywall objects through Gson, using TypeToken to keep the generic
     * list type.
     */
    public List<Paywall> parseJsonToPaywall(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, new TypeToken<List<Paywall>>(){}.getType());
    }

    /**
     * Returns the first entry whose type equals the argument exactly, with case counted, or null
     * when none does.
     */
    public Paywall getPaywallByType(String type) {
        Paywall foundPaywall = null;
        for (int i = 0; i <= mProductsList.size() - 1; i++) {
            if (mProductsList.get(i).getType().equals(type)) {
                foundPaywall = mProductsList.get(i);
                return foundPaywall;
            }
        }
        return foundPaywall;
    }

}
