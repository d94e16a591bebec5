/*
 * Provides a fixed test setup for the TMGS module. The app and SSO ids, base URL, searchable
 * groups, accessible issues and selected group are all hard-coded, and the search window runs from
 * ten days ago to today. Only the range sent per group, the no-network toast and image loading
 * touch the running app.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyMerkuAppCallback extends TMGSAppCallback {

    @Override
    public boolean articleClicked(P4PBaseFragment parentFragment, TMGSArticle article) {
        return false;
    }

    @Override
    protected List<Issue> genDownloadedIssues() {
        return new ArrayList<>();
    }

    @Override
    public Date genMaxSearchDate() {
        // Both search bounds are cut to the start of their day.
        return DateUtils.normalizeToDayStart(new Date());
    }

    @Override
    public Date genMinSearchDate() {
        // 10*1000*60*60*24 is 864,000,000 ms, which is ten days and still fits in an int before it
        // is subtracted from the current time.
        return DateUtils.normalizeToDayStart(new Date(System.currentTimeMillis()-(10*1000*60*60*24)));
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE requestType) {
        List<Group> searchableGroups = getSearchableGroups(requestType);
        String v= App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");

        // Any parsed range, negative included, is sent for every group; a parse failure leaves 0.
        int range=0;
        try{
            range=Integer.parseInt(v);
        }
        catch (Throwable t){}

        JSONArray pps=new JSONArray();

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
    public List<Group> genSearchableGroups() {
        List<Group> r = new ArrayList<>();
        // Each id becomes a group named PdfPlace- followed by the id, for example PdfPlace-2519.
        int [] groupIds=new int[]{2519,2517,2513,2503,2527};
        for (int g:groupIds) {
            r.add(Group.createWithData(g,"PdfPlace-"+g));
        }

        return r;
    }

    @Override
    public String getAppId() {
        return "KAITEST";
    }

    @Override
    public String getSsoid() {
        return "KAISSOTEST";
    }

    @Override
    public boolean isIssueAccessible(Issue issue) {
        // Only these two issue ids count as accessible; every other issue is refused.
        return issue.getId() == 628152 || issue.getId() == 628178;
    }

    @Override
    public boolean isUserSelectedGroup(Group g) {
        // Of the five fixed groups, only 2517 counts as selected by the user.
        return g.getGroupId()==2517;
    }

    @Override
    public void loadImage(Activity context, String uniqueId, String url, ImageView targetView) {
        // This activity variant goes straight to ThumbsManager, while the fragment variant below
        // goes through the app's images policy with the fragment's activity.
        ThumbsManager.get().loadImage(context,uniqueId,url,targetView);
    }

    @Override
    public void loadImage(Fragment targetFragment, String uniqueIdpView, String url, ImageView targetView) {
        App.get().getImagesPolicy().loadImage(targetFragment.getActivity(),uniqueIdpView,url,targetView);
    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // Returns true to signal that the action cannot run; a failure to show the toast is
        // ignored, so true is still returned.
        if (NetworkMonitor.get().isNetworkActive()) {
            return false;
        }
        else{
            try{
                App.get().popups().toastShort("No Network!");
            }
            catch (Throwable t){}
            return true;
        }
    }

    @Override
    public boolean onBookmarkClicked(P4PBaseFragment parentFragment, TMGSBookmark bm) {
        return false;
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return "https://gs-staging.example";
    }
}
