/*
 * Extends the base access policy with trial-subscription handling, group-kind access entries and
 * migration of a login token into a new external subscription. On app creation it registers for
 * the init-done event, tags groups through addSpecGroupAccess, registers five external
 * subscription objects and creates two event accumulators. The check accumulator batches
 * doc-access and init-done events and requests a trial product per eligible group, keeping
 * configured requests in mPendingTrialAbo. The buy accumulator reacts to trial status updates by
 * activating available products and, once one is activated, shows a one-time trial message.
 * hasGroupAccess widens the base check through bundle products, and migrateFromPlusApp hands a
 * token to loadExternalAbos.
 */
package com.obnomex.app.policies;

import android.util.SparseArray;

import com.obnomex.app.OnboardingActivity;
import com.obnomex.app.R;
import com.obnomex.app.model.FAZAboFallback;
import com.obnomex.app.model.FAZAutoLoginAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZHtmlAbo;
import com.obnomex.app.model.FAZPrintCodeExternalAbo;
import com.obnomex.app.model.FAZPrintExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessPolicy;

import java.util.Date;
import java.util.List;

public class FAZAccessPolicy extends AccessPolicy {

    /**
     * Carries a token from migrateFromPlusApp into the next loadExternalAbos call, which clears it
     * so the token reaches at most one FAZExternalAbo.
     */
    private String mPendingToken = null;
    /**
     * Pending trial requests keyed by group id, shared by checkTrialAbo, ProbeAboBuyLogic and
     * checkTrialMessage; every access in this class is synchronized on this object.
     */
    private SparseArray<TrialAbo> mPendingTrialAbo = new SparseArray<TrialAbo>();
    private FAZAboFallback mAboFallback;
    private FAZHtmlAbo mHtmlAbo;
    private FAZPrintExternalAbo mPrintExternalAbo;
    /**
     * Set once the trial message has been shown, which makes checkTrialMessage a one-shot for this
     * policy instance.
     */
    private boolean mTrialAboMessageDisplayed = false;
    private FAZPrintCodeExternalAbo mPrintCodeExternalAbo;
    private FAZAutoLoginAbo mAutoLoginAbo;

    protected ProbeAboCheckLogic mProbeAboCheckLogic;
    protected ProbeAboBuyLogic mProbeAboBuyLogic;

    @Override
    public void onAppCreated() {
        super.onAppCreated();

        // The app state can still be null here, so uiEvent repeats loadStaticGroups with the state
        // that arrives with evAppInitDone.
        EV.register("evAppInitDone", this);

        loadStaticGroups(App.get().getState());

        // The fallback and auto-login objects are also kept in fields because isFreeMode and
        // isAutoLogin query them.
        addExternalAbo(mAboFallback = new FAZAboFallback());
        addExternalAbo(mHtmlAbo = new FAZHtmlAbo());
        addExternalAbo(mPrintExternalAbo = new FAZPrintExternalAbo());
        addExternalAbo(mPrintCodeExternalAbo = new FAZPrintCodeExternalAbo());
        addExternalAbo(mAutoLoginAbo = new FAZAutoLoginAbo());


        // Creating the check logic runs checkTrialAbo at once if the access model and app data
        // already exist.
        mProbeAboCheckLogic = new ProbeAboCheckLogic();
        mProbeAboBuyLogic = new ProbeAboBuyLogic();
    }

    private void loadStaticGroups(AppState state) {
        // Each group gets at most one tag: the magazin test is checked before beilage, and beilage
        // before metropol; groups matching none get no special access.
        if( state != null && state.getPdfPlaces() != null && state.getPdfPlaces().getGroups() != null ) {
            for( Group group : state.getPdfPlaces().getGroups() ) {
                if( FAZUserIssuesPolicy.isMagazin(group) )
                    addSpecGroupAccess(group.getGroupId(), "MAGAZIN_ACCESS");

                else if( FAZUserIssuesPolicy.isBeilage(group) )
                    addSpecGroupAccess(group.getGroupId(), "BEILAGE_ACCESS");

                else if( FAZUserIssuesPolicy.isMetropol(group) )
                    addSpecGroupAccess(group.getGroupId(), "METROPOL_ACCESS");
            } //for
        }
    }

    private void checkTrialAbo() {
        // Trial requests go out only when the access model, state and app data exist and the
        // policy allows a probe subscription.
        if( App.get().getAccessPolicy().getAccessModel() != null && App.get().getState() != null && App.get().getState().getP4PAppData() != null &&
                App.get().getAccessPolicy().canUseProbeAbo() ) {

            synchronized (mPendingTrialAbo) {
                for (Group group : App.get().getState().getPdfPlaces().getGroups()) {
                    // Groups that already have a pending entry are skipped, so repeated checks
                    // never request twice; groups without a probe product are ignored.
                    if (mPendingTrialAbo.get(group.getGroupId()) == null && group.getProbeAboProduct(true) != null) {
                        Issue issue = group.getLatestDoc();
                        if (issue != null) {
                            TrialAbo trialAbo = App.get().getAccessPolicy().trialAboRequest(issue);
                            // Only requests in PRODUCT_CONFIGURED are kept; any other result is
                            // dropped and the group is tried again on the next check.
                            if (trialAbo != null && trialAbo.getState() == TrialAbo.STATE.PRODUCT_CONFIGURED) {
                                mPendingTrialAbo.put(group.getGroupId(), trialAbo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Batches evTrialAboStatusUpdate events, whose data is the TrialAbo that changed, and drives
     * each pending request towards activation.
     */
    public class ProbeAboBuyLogic extends EventAccumulator {

        public ProbeAboBuyLogic() {
            super(5000, "evTrialAboStatusUpdate");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            if( events != null ) {
                boolean needCheck = false;
                for( AccumulatedEvent ev : events ) {
                    TrialAbo trialAbo = (TrialAbo) ev.data;

                    synchronized (mPendingTrialAbo) {
                        // Identity comparison: only the exact request stored for that group is
                        // acted on, so updates for other TrialAbo objects are ignored.
                        if( mPendingTrialAbo.get(trialAbo.getGroupId()) == trialAbo ) {
                            if (trialAbo.getState() == TrialAbo.STATE.PRODUCT_AVAILABLE) {
                                trialAbo.activateAbo(false); //skip confirmation!
                            } else if (trialAbo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATED) {
                                // The message check is deferred until after the loop, so it runs
                                // once per batch however many trials were activated.
                                needCheck = true;
                            }

                        }
                    }
                } //for

                if( needCheck ) {
                    checkTrialMessage();
                }
            }
        }
    }

    /**
     * Re-runs checkTrialAbo after each batch of doc-access or init-done events, so new groups or
     * issues get trial requests.
     */
    public class ProbeAboCheckLogic extends EventAccumulator {
        public ProbeAboCheckLogic() {
            super(5000, "evDocAccessUpdated", "evAppInitDone");
            // Same guard as checkTrialAbo without the probe permission; if data is missing, the
            // first check waits for evAppInitDone.
            if( App.get().getAccessPolicy().getAccessModel() != null && App.get().getState() != null &&
                    App.get().getState().getP4PAppData() != null ) {
                checkTrialAbo();
            }
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            checkTrialAbo();
        }
    }

    /**
     * Shows the trial message with the longest trial length among activated requests, but returns
     * early while any request is still configured or activating, so the message waits until all
     * have settled. Example: activated trials of 14 and 30 days give days = 30; with none
     * activated days stays 0 and nothing is shown.
     */
    public void checkTrialMessage() {
        if( mTrialAboMessageDisplayed ) {
            return;
        }

        int days = 0;
        synchronized (mPendingTrialAbo) {
            for (int i = 0; i < mPendingTrialAbo.size(); i++) {
                int key = mPendingTrialAbo.keyAt(i);
                TrialAbo trialAbo = mPendingTrialAbo.get(key);
                if( trialAbo != null ) {
                    if( trialAbo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATION_IN_PROGRESS || trialAbo.getState() == TrialAbo.STATE.PRODUCT_CONFIGURED ) {
                        return;
                    }
                    else if( trialAbo.getState() == TrialAbo.STATE.PRODUCT_ACTIVATED ) {
                        // A product or group missing gives 0 days, so that trial adds nothing to
                        // the maximum.
                        int trialDays = trialAbo.getProduct() != null && trialAbo.getProduct().getGroup() != null ? trialAbo.getProduct().getGroup().getProperties().getProbeAboDays() : 0;
                        if( trialDays > days )
                            days = trialDays;
                    }
                }
            }
        }

        if( days <= 0 ) {
            return;
        }

        // Returning here leaves the flag unset, so a later status update can still show the
        // message.
        if( App.get().getCurrentActivity() != null && App.get().getCurrentActivity() instanceof OnboardingActivity ) {
            return; //not shown during onboarding
        }

        if( mTrialAboMessageDisplayed ) {
            return; //check if try abo message is displayed twice
        }

        // Example: days = 1 uses the single-day text; days = 7 formats the plural text with 7 for
        // both placeholders.
        String probeAboMsg = days > 1 ? App.get().getString(R.string.probeAboMessage, days, days) : App.get().getString(R.string.probeAboMessageSingle);

        App.get().popups().newMsg(probeAboMsg).setTitle(R.string.probeAboTitle).setNeutralBtn(R.string.ok, null).show();

        mTrialAboMessageDisplayed = true;
    }

    /*--------------------------------------------------------------------------------------------------------------------------------------
            * SUBCLASSED LOGIC
            *------------------------------------------------------------------------------------------------------------------------------------*/

    public FAZExternalAbo findFAZExternalAbo() {
        // Returns the first valid FAZExternalAbo in getAllExternalAbos order; invalid ones, such
        // as a fresh one without a login, are passed over.
        List<ExternalAbo> validExt = getAllExternalAbos();
        for( ExternalAbo abo : validExt ) {
            if( abo.isValid() && abo instanceof FAZExternalAbo ) {
                return (FAZExternalAbo) abo;
            }
        }

        return null;
    }

    @Override
    public ExternalAbo getFirstValidExternalAbo() {
        // First pass prefers a valid FAZExternalAbo in key order; the second falls back to any
        // FAZExternalAbo even if invalid; other subscription types are never returned.
        for( int i = 0; i < mExternalAbosById.size(); i++ ) {
            final ExternalAbo abo = mExternalAbosById.get(mExternalAbosById.keyAt(i));
            if( abo instanceof FAZExternalAbo && abo.isValid() ) {
                return abo;
            }
        }

        for( int i = 0; i < mExternalAbosById.size(); i++ ) {
            final ExternalAbo abo = mExternalAbosById.get(mExternalAbosById.keyAt(i));
            if( abo instanceof FAZExternalAbo ) {
                return abo;
            }
        }

        return null;
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        return super.hasDocAccess(issue);
    }

    @Override
    public boolean hasGroupAccess(int docid, Date date) {
        // The extra bundle checks run only when the base policy denies access.
        boolean hasAccess = super.hasGroupAccess(docid, date);

        if( !hasAccess ) {
            if (getAccessModel() != null && App.get().getState() != null ) {
                BundleProductsModel bundleProducts = App.get().getState().getBundleProducts();
                if( bundleProducts != null ) {

                    List<AccessItem> items = getAccessModel() != null ? getAccessModel().getItems() : null;

                    if (items != null && items.size() > 0) {

                        //find access to certain group
                        for( AccessItem item : items ) {
                            // An item grants access when its bundle product contains both the
                            // requested group and the item's own group and, unless date is null,
                            // the item covers the date.
                            BundleProduct product = bundleProducts.getProductForId(item.getProductId());

                            if( product != null && product.containsGroup(docid) ) {
                                if( product.containsGroup(item.getGroupId()) ) {
                                    if( date == null || item.containsDate(date) ) {
                                        // With server-side verification, a match grants access
                                        // only if any item in the list is synchronized, not
                                        // necessarily the matching one.
                                        if( !usesServerSidePaymentsVerification() ) {
                                            return true;
                                        }
                                        else {
                                            //check if one of the items is synced
                                            for( int i = 0; i < items.size(); i++ ) {
                                                if( items.get(i).isSynchronized() )
                                                    return true;
                                            }
                                        }
                                    }
                                }
                            } //product

                        } //for

                    }
                }
            }
        }

        // Reached only when the bundle checks granted nothing, so it is the base result.
        return hasAccess;
    }

    /**
     * This will trigger the extraction of the migrationToken to local created
     * FAZExternalAbo during #loadExternalAbos()
     */
    public void migrateFromPlusApp(final String migrationToken) {
        // A null or empty token leaves the external subscriptions untouched.
        if (migrationToken == null || migrationToken.length() == 0) {
            return;
        }

        // Only a valid login stops the take-over; the empty FAZExternalAbo that loadExternalAbos
        // registers at every start is replaced by the one carrying the token.
        if (findFAZExternalAbo() != null) {
            // We already have an external abo, we want an other token for an abo migration so we abort here
            return;
        }

        // Stashed for loadExternalAbos, which attaches it to the FAZExternalAbo it creates.
        mPendingToken = migrationToken;
        loadExternalAbos();
    }

    @Override
    protected void loadExternalAbos() {
        super.loadExternalAbos();
        // Added the optional migrationToken to the new FAZExternalAbo
        FAZExternalAbo fazExternalAbo = new FAZExternalAbo();
        if (mPendingToken != null && mPendingToken.length() > 0) {
            fazExternalAbo.setPendingMigrationToken(mPendingToken);
        }
        // Cleared whether or not it was used, so a later reload creates a FAZExternalAbo without a
        // token.
        mPendingToken = null;
        addExternalAbo(fazExternalAbo);
    }

    public boolean isAutoLogin() {
        // False before onAppCreated has created the auto-login object.
        return mAutoLoginAbo != null && mAutoLoginAbo.isActive();
    }

    public boolean isFreeMode() {
        return mAboFallback != null && mAboFallback.isFreeMode();
    }

    @Override
    public boolean uiEvent(String type, Object data) {
        // Reloads group tags from the state carried by evAppInitDone, since the state may have
        // been null during onAppCreated.
        if( type.equals("evAppInitDone") && data instanceof AppState ) {
            loadStaticGroups((AppState) data);

        }

       // Any throwable from the base handler is swallowed and the event is reported as unhandled.
       try { return super.uiEvent(type, data); } catch (Throwable tb) {}

        return false;
    }
}
