/*
 * Supplies the TMGS search module with settings and services from the running app. Search limits,
 * dates, page size and base URL come from string parameters of the app data. User ids, access
 * checks, downloaded issues and image loading are handed to the app's policies. Numeric and date
 * parameters that fail to parse fall back to the superclass defaults. Phrase length limits and the
 * minimum selectable date are read once and cached. The evAppInitDone event clears those caches so
 * the next call re-reads the parameters, and evSsoStateChanged makes TMGSManager merge and reload
 * topic monitors.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseP4PAppCallback extends TMGSAppCallback implements EvReceiver {

    /*******************************************************************************************************************
     * Cached values
     *******************************************************************************************************************/

    private int mMinSearchPhraseLength=-1;
    private int mMaxSearchPhraseLength=-1;
    private Date mMinSelectableDate;

    /**
     * Registers for both events handled in uiEvent, so the cache reset and topic monitor reload
     * depend on this constructor having run.
     */
    public BaseP4PAppCallback() {
        EV.register("evSsoStateChanged",this);
        EV.register("evAppInitDone",this);
    }

    @Override
    protected List<Issue> genDownloadedIssues() {
        UserIssuesModel um = App.get().getUserIssuesPolicy().getUserIssuesModel();
        // Without a user issues model the method returns null rather than an empty list.
        if (um != null) {
            return um.getAllAccessibleUserIssues(null, true);
        }
        else{
            return null;
        }
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE requestType) {
        String v= App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");

        // Stays 0 when GSSearchRange is missing or not an integer, because the parse error is
        // swallowed.
        int range=0;
        try{
            range=Integer.parseInt(v);
        }
        catch (Throwable t){}

        JSONArray pps=new JSONArray();

        // A negative range yields an empty array, so no group is sent with a range.
        if (range < 0) {
            return pps;
        }

        List<Group> searchableGroups = getSearchableGroups(requestType);
        // Builds one single-key object per searchable group, keyed by the group id as a string;
        // for range 3 and groups 2519 and 2517 the result is [{"2519":3},{"2517":3}]. A group
        // whose put fails is skipped.
        for (int i = 0; i< searchableGroups.size(); i++){
            try{
                JSONObject pp=new JSONObject();
                pp.put(Integer.toString(searchableGroups.get(i).getGroupId()), range);
                pps.put(pp);
            }
            catch (Throwable t){}
        }

        return pps;
    }

    @Override
    public String getAppId() {
        return App.get().getUserIdPolicy().getUserId().appId;
    }

    @Override
    public String getFilterDateSetParam() {
        String v= App.get().getState().getP4PAppData().getParameters().optString("GSDateSet");
        if(v!=null && v.length()>0){
            return v;
        }
        else{
            return super.getFilterDateSetParam();
        }
    }

    @Override
    public int getMaxSearchPhraseLength() {
        if(mMaxSearchPhraseLength<0){
            try{
                // Both limits share one parameter, so "2,40" gives a max of 40; a value with no
                // comma throws on arr[1], and the superclass default is cached instead.
                String s=App.get().getState().getP4PAppData().getParameters().optString("GSPhraseLimit");//min,max letters
                String[] arr=s.split(",");
                mMaxSearchPhraseLength = Integer.parseInt(arr[1]);
            }
            catch (Throwable t){
                mMaxSearchPhraseLength=super.getMaxSearchPhraseLength();
            }
        }

        return mMaxSearchPhraseLength;
    }

    @Override
    public int getMinSearchPhraseLength() {
        if(mMinSearchPhraseLength<0){
            try{
                String s=App.get().getState().getP4PAppData().getParameters().optString("GSPhraseLimit");//min,max letters
                String[] arr=s.split(",");
                // Index 0 of the same pair, so "2,40" gives a minimum of 2.
                mMinSearchPhraseLength = Integer.parseInt(arr[0]);
            }
            catch (Throwable t){
                mMinSearchPhraseLength=super.getMinSearchPhraseLength();
            }
        }

        return mMinSearchPhraseLength;
    }

    @Override
    public Date getMinSelectableDate() {
        try {
            String v= App.get().getState().getP4PAppData().getParameters().optString("GSMinDate");
            if(v==null){
                return getMinSearchDate();
            }
            else{
                // The parsed date is cached until evAppInitDone; a value that does not parse as
                // yyyy-MM-dd in GMT falls through to the catch and returns the minimum search
                // date.
                if (mMinSelectableDate==null){
                    SimpleGMTDateFormat d= new SimpleGMTDateFormat("yyyy-MM-dd");
                    mMinSelectableDate=d.parse(v);
                }
                return mMinSelectableDate;
            }
        }
        catch (Throwable t){
            return getMinSearchDate();
        }
    }

    @Override
    public int getResultsPagingItemsCount() {
        try{
            String v= App.get().getState().getP4PAppData().getParameters().optString("GSItemsPerPage");
            // Any parse failure returns the superclass page size; the value is not cached and is
            // re-read on each call.
            return Integer.parseInt(v);
        }
        catch (Throwable t){
            return super.getResultsPagingItemsCount();
        }
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        try{
            return App.get().getState().getP4PAppData().getParameters().optString("GSRangeLimit");
        }
        catch (Throwable t){
            return super.getSelectableDateRangeLimitParam();
        }
    }

    @Override
    public String getSsoid() {
        return App.get().getUserIdPolicy().getUserId().p4pSsoId;
    }

    @Override
    public boolean isIssueAccessible(Issue issue) {
        return App.get().getAccessPolicy().hasDocAccess(issue);
    }

    @Override
    public void loadImage(Activity context, String uniqueId, String url, ImageView targetView) {
        App.get().getImagesPolicy().loadImage(context,uniqueId,url,targetView);
    }

    @Override
    public void loadImage(Fragment targetFragment, String uniqueIdpView, String url, ImageView targetView) {
        App.get().getImagesPolicy().loadImage(targetFragment.getActivity(),uniqueIdpView,url,targetView);
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        // The explicit default makes this return null, not an empty string, when GSBaseURL is
        // absent.
        return App.get().getState().getP4PAppData().getParameters().optString("GSBaseURL", null);
    }

    @Override
    public boolean uiEvent(String evType, Object data) {
        if(evType.equals("evSsoStateChanged")){

            // Topic monitors are merged only when the SSO id changed and the user is now logged
            // in; the reload below runs on every SSO state change, after any merge.
            if (App.get().getUserIdPolicy().getUserId().hasSsoidChanged() &&
                    App.get().getUserIdPolicy().getUserId().isLoggedInToSSO()) {
                TMGSManager.get().executeTopicMonitorMerge();
            }

            TMGSManager.get().loadTopicMonitorOnStart(true);

            // Returning true marks the event as handled.
            return true;
        }

        if (evType.equals("evAppInitDone")) {
            // Resetting to the sentinels forces the next getter calls to re-read the freshly
            // loaded parameters.
            mMaxSearchPhraseLength=-1;
            mMinSearchPhraseLength=-1;
            mMinSelectableDate=null;
            return true;
        }

        return false;

    }
}
