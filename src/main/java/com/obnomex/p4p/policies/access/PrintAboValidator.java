/*
 * Checks a print subscription code and postcode against configured web services and feeds the
 * outcome back into the access model. init stores URL templates, and validateCode or
 * validateAccess creates a validator. That validator fires one asynchronous GET per template and
 * per print-abo id of the group, and records each request's state in mPartialStatus.
 * updateOverallStatus merges those states, and the result is announced through the
 * evPrintAboValidationDone event. updateCurrentItems runs this for stored PRINT_ABO items whose
 * check is due, and an AccessUpdateListener applies all results in one model update.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.Group;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintAboValidator {
    
    /**
     * CHECKING means requests are still outstanding. FAILED_TO_CHECK marks a failed response or an
     * exception, as distinct from INVALID, where the service answered without an accepted text.
     */
    public enum STATE {CHECKING, FAILED_TO_CHECK, VALID, INVALID}
    
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, which is 7 days; isValid keeps a print-abo item valid for
     * this long after its start date.
     */
    public static final long MAX_VALID_TIME_MS = 1000 * 60 * 60 * 24 * 7;
    /**
     * 43,200,000 ms; needsCheck asks for a new check once an item's start date is older than this.
     */
    public static final long CHECK_INTERVAL_MS = 1000 * 60 * 60 * 12; // Every 12 hours
    public static final String PRINT_ABO_PRODUCT_PREFFIX = "PrintAbo.";
    public static final String TAG = "P4PLib2";
    private static AccessUpdateListener mUpdateListener;
    /**
     * URL templates whose %@ placeholders are filled with code, postcode and print-abo id; while
     * this is null, print-abo support counts as off.
     */
    private static String[] mServiceUrls;
    private STATE mState;
    private Date mValidationDate;
    private String mCode;
    private String mPlz;
    private Group mGroup;
    /**
     * Keyed by print-abo id, each map holds the state of every request sent for that id. It is
     * shared by startValidation, the response processors and updateOverallStatus.
     */
    private Map<String, Map<P4PHttp.Request, STATE>> mPartialStatus = new HashMap<String, Map<P4PHttp.Request, STATE>>();
    
    /**
     * Builds a validator already holding a result, for cases settled without any request; code,
     * postcode, group and validation date stay null.
     */
    public PrintAboValidator(STATE state) {
        this.mState = state;
    }
    
    private PrintAboValidator(String code, String plz, Group group) {
        mState = STATE.CHECKING;
        mCode = code;
        mPlz = plz;
        mGroup = group;
        mValidationDate = App.get().currDate();
    }
    
    /**
     * For type T, postcode 12345 and group 7 this builds PrintAbo.T.12345.7, which
     * getPrintAboCodesFromProduct splits back into [T, 12345, 7].
     */
    public static String genPrintAboProductId(String aboType, String plz, int groupId) {
        return PRINT_ABO_PRODUCT_PREFFIX + aboType + "." + plz + "." + groupId;
    }
    
    public static String[] getPrintAboCodesFromProduct(String productId) {
        if (productId == null || !productId.startsWith(PRINT_ABO_PRODUCT_PREFFIX)) return null;
        String[] parts = productId.substring(PRINT_ABO_PRODUCT_PREFFIX.length()).split("\\.");
        
        // Only two or three parts are accepted, so a postcode containing a dot gives four parts
        // and null. validateAccess turns that null into FAILED_TO_CHECK through its catch.
        if (parts.length != 2 && parts.length != 3) return null;
        return parts;
    }
    
    public static void init(String[] serviceUrls) {
        mServiceUrls = serviceUrls;
    }
    
    public static boolean isPrintAboSupported() {
        return mServiceUrls != null;
    }
    
    public static boolean isValid(AccessItem item) {
        if (item.getType() == AccessItem.TYPE.PRINT_ABO && isPrintAboSupported()) {
            Date currDate = App.get()
                            .currDate();
            Date startDate = item.getStartDate();
            // Example: a start 3 days ago gives about 259,200,000 ms, inside the window. A start
            // date in the future gives a negative diff and counts as not valid.
            long diff = currDate.getTime() - startDate.getTime();
            if (diff > 0 && diff < MAX_VALID_TIME_MS) return true;
        }
        return false;
    }
    
    public static boolean needsCheck(AccessItem item) {
        if (item.getType() == AccessItem.TYPE.PRINT_ABO && isPrintAboSupported()) {
            Date currDate = App.get()
                            .currDate();
            Date startDate = item.getStartDate();
            // The comparison is strictly greater, so an item started exactly 12 hours ago is not
            // yet due, while one started 13 hours ago is.
            return currDate.getTime() - startDate.getTime() > CHECK_INTERVAL_MS;
        }
        return false;
    }
    
    private void notifyState(STATE newState) {
        mState = newState;
        EV.post("evPrintAboValidationDone", this);
    }
    
    /**
     * Must be called once after status instance is provided as per method signature
     */
    private void startValidation() {
        // The lock is held while every request is built and started. updateOverallStatus takes the
        // same lock, so it cannot judge the result before all requests are registered as CHECKING.
        synchronized (this) {
            if (mGroup != null) {
                mPartialStatus.clear();
                
                for (String printAboId : mGroup.getProperties()
                                .getPrintAboIds()) {
                    // Null or empty ids are skipped; if none remain, no request is built and the
                    // result is INVALID.
                    if (printAboId == null || printAboId.length() == 0) continue;
                    for (String serviceUrl : mServiceUrls) {
                        // replaceFirst runs in this order, so the first %@ gets the code, the
                        // second the postcode and the third the print-abo id.
                        String url = serviceUrl.replaceFirst("%@", mCode)
                                        .replaceFirst("%@", mPlz)
                                        .replaceFirst("%@", printAboId);
                        if (url != null && url.length() > 0) {
                            P4PHttp.Request request = App.get()
                                            .p4pHttp()
                                            .GET(url)
                                            .processResponseWith(new StatusResponseProcessor(printAboId))
                                            .build();
                            Map<P4PHttp.Request, STATE> partialValidationStates = mPartialStatus.get(printAboId);
                            if (partialValidationStates == null) partialValidationStates = new HashMap<P4PHttp.Request, STATE>();
                            partialValidationStates.put(request, STATE.CHECKING);
                            mPartialStatus.put(printAboId, partialValidationStates);
                        }
                    }
                }
                
                // All requests are entered in the map before the first one is executed.
                if (mPartialStatus.size() > 0) {
                    for (String plz : mPartialStatus.keySet()) {
                        for (P4PHttp.Request request : mPartialStatus.get(plz)
                                        .keySet()) {
                            request.execAsync();
                        }
                    }
                } else {
                    notifyState(STATE.INVALID);
                }
                
            } else {
                notifyState(STATE.INVALID);
            }
        }
    }
    
    public static void updateCurrentItems() {
        synchronized (PrintAboValidator.class) {
            if (isPrintAboSupported()) {
                AccessPolicy accessPolicy = App.get()
                                .getAccessPolicy();
                if (accessPolicy == null) return;
                AccessModel accessModel = accessPolicy.getAccessModel();
                if (accessModel == null) return;
                // A fresh listener is created and registered for each run. Only validators still
                // CHECKING are handed to it, because those settled at once have already posted
                // their event.
                mUpdateListener = new AccessUpdateListener();
                for (AccessItem currItem : accessModel.getItems()) {
                    if (needsCheck(currItem)) {
                        PrintAboValidator status = validateAccess(currItem);
                        if (status != null && status.getState() == STATE.CHECKING)
                            mUpdateListener.add(status, currItem);
                    }
                }
            }
        }
    }
    
    /**
     * Merges request states. Any VALID wins at once, and meeting a CHECKING entry stops the scan
     * to wait for more responses; otherwise FAILED_TO_CHECK outranks INVALID. Example: one INVALID
     * and one FAILED_TO_CHECK answer give FAILED_TO_CHECK.
     */
    private void updateOverallStatus() {
        synchronized (this) {
            STATE newState = STATE.CHECKING;
            for (String plz : mPartialStatus.keySet()) {
                Map<P4PHttp.Request, STATE> partialStatus = mPartialStatus.get(plz);
                for (P4PHttp.Request request : partialStatus.keySet()) {
                    STATE requestState = partialStatus.get(request);
                    if (requestState == STATE.VALID) {
                        mPartialStatus.clear();
                        notifyState(STATE.VALID);
                        return;
                    } else if (requestState == STATE.CHECKING) {
                        // Returning here means a VALID placed later in the map's iteration order
                        // is only seen after this request has answered.
                        return;
                    } else if (requestState == STATE.FAILED_TO_CHECK) {
                        newState = STATE.FAILED_TO_CHECK;
                    } else if (requestState == STATE.INVALID && newState == STATE.CHECKING) {
                        newState = STATE.INVALID;
                    }
                }
                
            }
            // mState is still CHECKING while this runs, so any settled result is announced. With
            // an empty map, newState stays CHECKING and nothing is posted.
            if (newState != mState) {
                mPartialStatus.clear();
                notifyState(newState);
            }
        }
    }
    
    public static PrintAboValidator validateAccess(AccessItem accessItem) {
        if (!isPrintAboSupported()) {
            return new PrintAboValidator(STATE.INVALID);
        } else {
            try {
                // A product id that does not parse leaves printAboInfo null, and the indexing
                // below then throws into the catch.
                String[] printAboInfo = getPrintAboCodesFromProduct(accessItem.getProductId());
                Group group = App.get()
                                .getState()
                                .getPdfPlaces()
                                .findGroupById(accessItem.getGroupId());
                // Index 0 is passed as the code and index 1 as the postcode. The group is looked
                // up from the item's group id, not from a third part.
                return validateCode(printAboInfo[0], printAboInfo[1], group);
            } catch (Throwable e) {
                // Any throwable from parsing, the group lookup or the start of validation ends as
                // FAILED_TO_CHECK, so the listener keeps the item while isValid still holds.
                return new PrintAboValidator(PrintAboValidator.STATE.FAILED_TO_CHECK);
            }
        }
    }
    
    /**
     * It returns a status instance whose state might still be CHECKING because it might take some time
     * until it is able to get the real State, so once it achieves its state an event evPrintAboValidationDone will be
     * triggered indicating that validation has finished
     */
    public static PrintAboValidator validateCode(String code, String plz, Group group) {
        if (!isPrintAboSupported()) {
            return new PrintAboValidator(STATE.INVALID);
        } else {
            PrintAboValidator status = new PrintAboValidator(code, plz, group);
            status.startValidation();
            return status;
        }
    }
    
    public String getCode() {
        return mCode;
    }
    
    public Group getGroup() {
        return mGroup;
    }
    
    public String getPlz() {
        return mPlz;
    }
    
    public STATE getState() {
        return mState;
    }
    
    public Date getValidationDate() {
        return mValidationDate;
    }
    
    private class StatusResponseProcessor extends P4PHttp.StringResponseProcessor {
        
        private String printAboId;
        
        StatusResponseProcessor(String printAboId) {
            this.printAboId = printAboId;
        }
        
        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response response) {
            P4PHttp.Response processRes = super.processResponse(response);
            
            P4PHttp.Request originatingRequest = processRes.getRequest();
            Map<P4PHttp.Request, STATE> statusForPlzs = mPartialStatus.get(printAboId);
            if (processRes.success()) {
                String returnedCode = processRes.getContentStr();
                // Any body containing lowercase ok counts as VALID, as does the text Alles o.k.
                // Other successful bodies count as INVALID, and failed responses as
                // FAILED_TO_CHECK.
                if (returnedCode.contains("Alles o.k.") || returnedCode.contains("ok")) {
                    statusForPlzs.put(originatingRequest, STATE.VALID);
                } else {
                    statusForPlzs.put(originatingRequest, STATE.INVALID);
                }
            } else {
                statusForPlzs.put(originatingRequest, STATE.FAILED_TO_CHECK);
            }
            updateOverallStatus();
            return null;
        }
        
    }
    
    private static class AccessUpdateListener implements EvReceiver {
        
        /**
         * Validators still awaiting their event, mapped to the access item each one checks.
         */
        private Map<PrintAboValidator, AccessItem> mItemsToUpdate = new HashMap<PrintAboValidator, AccessItem>();
        private List<PrintAboValidator> mInvalidItems = new ArrayList<PrintAboValidator>();
        private List<PrintAboValidator> mValidItems = new ArrayList<PrintAboValidator>();
        
        private AccessUpdateListener() {
            EV.register("evPrintAboValidationDone", this);
        }
        
        /**
         * Applies all collected results in one builder: valid validators are added, invalid ones
         * removed, then buildAndUpdate publishes the model. The static listener is cleared even
         * when no policy or model exists.
         */
        private void updateAccessModel() {
            synchronized (this) {
                if (App.get()
                                .getAccessPolicy() != null
                                && App.get()
                                                .getAccessPolicy()
                                                .getAccessModel() != null) {
                    AccessModelBuilder builder = App.get()
                                    .getAccessPolicy()
                                    .getAccessModel()
                                    .modify();
                    for (PrintAboValidator status : this.mValidItems) {
                        builder.add(status);
                    }
                    for (PrintAboValidator status : this.mInvalidItems) {
                        builder.remove(status);
                    }
                    
                    builder.buildAndUpdate();
                }
                PrintAboValidator.mUpdateListener = null;
            }
        }
        
        public void add(PrintAboValidator status, AccessItem accessItem) {
            synchronized (this) {
                mItemsToUpdate.put(status, accessItem);
            }
        }
        
        @Override
        public boolean uiEvent(String id, Object param) {
            synchronized (this) {
                if (id != null && id.equals("evPrintAboValidationDone") && param != null && param instanceof PrintAboValidator) {
                    PrintAboValidator status = (PrintAboValidator) param;
                    if (status.getState() == STATE.VALID) {
                        mValidItems.add(status);
                    } else if (status.getState() == STATE.FAILED_TO_CHECK) {
                        // A failed check removes access only once the item's 7-day window has
                        // passed. Example: a failure 2 days after the start date keeps the item.
                        if (!isValid(mItemsToUpdate.get(status))) {
                            mInvalidItems.add(status);
                        }
                    } else if (status.getState() == STATE.INVALID) {
                        mInvalidItems.add(status);
                    }
                    mItemsToUpdate.remove(status);
                    // The model is updated only once, when the last pending validator has
                    // reported.
                    if (mItemsToUpdate.size() == 0) {
                        updateAccessModel();
                    }
                }
            }
            return true;
        }
    }
}
