/*
 * Sorts issue groups into GroupType values by the unique key of the group that
 * getParentGroupOrSelf returns. It builds the issue list from three sources in order: documents of
 * the main groups, documents from the historical restore, then user issues not yet present. It
 * sorts that list newest day first and, within a day, by GroupType order. It keeps the html or pdf
 * choice in the default preferences, per group type, with a stored default and a legacy fallback,
 * and posts EV_ISSUES_TYPE_CHANGED on every change. Static helpers search the loaded groups for
 * related issues: regional, parent, purchasable, other-type and Magazin.
 */
package com.obnomex.app.policies;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.obnomex.app.FAZApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FAZUserIssuesPolicy extends UserIssuesPolicy {

    /**
     * Posted with null after the default type changes, or with the GroupType whose saved type
     * changed.
     */
    public static final String EV_ISSUES_TYPE_CHANGED = "ISSUES_TYPE_CHANGED";

    /**
     * Unique keys are compared ignoring case; the _HTML variants mark the html editions of FAZ,
     * FAS and WOCHE, and the others are pdf editions.
     */
    public static final String K_UNIQUE_FAZ = "FAZ";
    public static final String K_UNIQUE_FAS = "FAS";
    public static final String K_UNIQUE_WOCHE = "WOCHE";
    public static final String K_UNIQUE_METROPOL = "METROPOL";
    public static final String K_UNIQUE_MAGAZIN = "MAGAZIN";
    public static final String K_UNIQUE_FAQ = "FAQ";
    public static final String K_UNIQUE_BEILAGE = "BEILAGE";
    public static final String K_UNIQUE_FAZ_HTML = "FAZ_HTML";
    public static final String K_UNIQUE_FAS_HTML = "FAS_HTML";
    public static final String K_UNIQUE_WOCHE_HTML = "WOCHE_HTML";
    /**
     * Prefix only: the GroupType name is appended, so each type has its own key, e.g.
     * "SAVED_ISSUE_TYPEFASGroup".
     */
    private static final String K_SAVED_ISSUE_TYPE = "SAVED_ISSUE_TYPE";
    private static final String K_SAVED_AV_ARTICLES = "AV_ARTICLES";
    private static final String K_DEFAULT_ISSUE_TYPE = "DEFAULT_ISSUE_TYPE";

    public FAZUserIssuesPolicy() {
        super();
        // Registering here is what lets uiEvent request a model update once historical restore
        // data arrives.
        EV.register("evHistoricalRestoreLoaded",this);

    }

    /**
     * Returns a new list, never null, that is empty when the type, the state or the pdf places are
     * missing; AllGroups always yields an empty list because fromGroup never returns it.
     */
    public static List<Group> getGroupsForType(GroupType type){
        List<Group> groups = new ArrayList<>();

        if (type == null || App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
            return groups;

        List<Group> all = getMainGroups();

        if (all == null)
            return groups;

        for (Group g: all){
            // Groups without a document list are left out even when their type matches.
            if (g == null || g.getDocuments() == null)
                continue;
            GroupType thisGroup = GroupType.fromGroup(g);
            if (thisGroup == type){
                groups.add(g);
            }
        }

        return groups;
    }

    /**
     * True as soon as any document in any group has exactly this filetype; the comparison is
     * case-sensitive.
     */
    public static boolean hasIssueType(List<Group> groups, String probType) {
        if (groups == null || probType == null || probType.length() == 0)
            return false;

        for (Group g: groups){
            if (g.getDocuments() == null)
                continue;
            for (Issue i: g.getDocuments()){
                if (i.getFiletype().equals(probType))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when no state exists yet.
     */
    @Override
    public List<Object> processUserIssues(UserIssuesModel model) {

        if (App.get().getState() == null)
            return null;

        List<Object> items = new ArrayList<>();

        List<Issue> allDocs = new ArrayList<>();

        // Before the PDF places are loaded there are no groups, and only the user issues are listed.
        List<Group> groups = App.get().getState().getPdfPlaces() != null ? getMainGroups() : null;
        if (groups != null) for (Group g : groups){
            if (g.getDocuments()!=null)
                allDocs.addAll(g.getDocuments());
        }

        // Add historical issues not already present
        try{
            // Any error while reading the restore is swallowed, and the list keeps what it had so
            // far.
            P4PHistoricalRestore hist = P4PHistoricalRestore.get();
            if (hist != null && hist.getPdfPlaces() != null) {
                List<Issue> histDocs = hist.getPdfPlaces().getAllDocs();
                for (Issue i : histDocs) {
                    // contains relies on Issue.equals, so a restore document equal to a main-group
                    // document is not added twice.
                    if (!allDocs.contains(i)) {
                        allDocs.add(i);
                    }
                }
            }
        }catch (Throwable th){
            // ignore
        }

        if (model != null) {
            List<Issue> allUser = model.getAllUserIssues(null);
            // Filter out duplicates
            outerloop:
            for (Issue u : allUser){
                for (Issue a: allDocs){
                    // A user issue is skipped when some collected document shares its id or has
                    // its parent id; e.g. a user issue with parentId 12 is dropped if document 12
                    // is listed. User issues added earlier count too, so repeated ids keep only
                    // the first.
                    if (a.getId() == u.getId() || a.getId() == u.getParentId())
                        continue outerloop;
                }
                allDocs.add(u);
            }
        }

        // Example: on the same day an FAS issue (ordinal 2) and an FAZ issue (ordinal 1) give -1
        // for FAZ first; equal types on the same day, and any two different days, fall through to
        // the descending date compare.
        Collections.sort(allDocs, new Comparator<Issue>() {
            @Override
            public int compare(Issue lhs, Issue rhs) {
                return compareByDateAndType(lhs,rhs);
            }

            private int compareByDateAndType(Issue lhs, Issue rhs){
                if (DateUtils.isSameDay(lhs.getReleaseDateFull(), rhs.getReleaseDateFull())) {
                    GroupType l = GroupType.fromGroup(lhs.getGroup());
                    GroupType r = GroupType.fromGroup(rhs.getGroup());

                    int i = l.ordinal() - r.ordinal();
                    if (i < 0)
                        return -1;
                    else if (i > 0)
                        return 1;
                }
                // Descending order:
                return rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
            }
        });

        items.addAll(allDocs);
        return items;
    }


    /**
     * Declaration order matters, because the ordinals decide same-day ordering in
     * processUserIssues.
     */
    public enum GroupType{
        AllGroups,
        FAZGroup,
        FASGroup,
        FAQGroup,
        BeilageGroup,

        MetropolGroup,
        MagazinGroup,

        WOCHEGroup;

        private GroupType(){
        }

        /**
         * Checks run in a fixed order, and any key not matched by the first five checks, BEILAGE
         * or unknown, ends in BeilageGroup.
         */
        public static GroupType fromGroup(Group group){
            if (group == null)
                return null;

            if (isFAZ(group)){
                return FAZGroup;
            }
            if (isFAS(group)){
                return FASGroup;
            }
            if (isWOCHE(group))
                return WOCHEGroup;
            if (isMetropol(group))
                return MetropolGroup;
            if (isMagazin(group))
                return MagazinGroup;
            if (isFAQ(group))
                return FAQGroup;
            return BeilageGroup;
        }

        /**
         * The constant name is the preference key suffix, so renaming a constant loses the choices
         * saved under it.
         */
        public String groupType(){
            return toString();
        }
    }

    /**
     * Requires state and pdf places to be loaded; callers in this class check for this first.
     */
    public static List<Group> getMainGroups(){
        return App.get().getState().getPdfPlaces().getGroups();
    }

    public static boolean isFAZ(Group group){
        if (group == null)
            return false;
        // The key is read from the resolved group, so a group and the group getParentGroupOrSelf
        // returns for it classify alike.
        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_FAZ) || uKey.equalsIgnoreCase(K_UNIQUE_FAZ_HTML);
    }

    public static boolean isFAS(Group group){
        if (group == null)
            return false;

        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_FAS) || uKey.equalsIgnoreCase(K_UNIQUE_FAS_HTML);
    }

    public static boolean isMetropol(Group group){
        if (group == null)
            return false;

        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return  uKey.equalsIgnoreCase(K_UNIQUE_METROPOL);
    }

    public static boolean isMagazin(Group group){
        if (group == null)
            return false;
        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_MAGAZIN);
    }

    public static boolean isFAQ(Group group){
        if (group == null)
            return false;
        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_FAQ);
    }

    public static boolean isBeilage(Group group){
        if (group == null)
            return false;
        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_BEILAGE);
    }

    public static boolean isWOCHE(Group group){
        if (group == null)
            return false;
        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return uKey.equalsIgnoreCase(K_UNIQUE_WOCHE) || uKey.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML);
    }

    /**
     * Only the three _HTML keys count as html; isPDF is the complement for any group that is not
     * null.
     */
    public static boolean isHTML(Group group){
        if (group == null)
            return false;

        group = group.getParentGroupOrSelf();
        String uKey = group.getProperties().getUniqueKey();
        return (uKey.equalsIgnoreCase(K_UNIQUE_FAZ_HTML) || uKey.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML) || uKey.equalsIgnoreCase(K_UNIQUE_FAS_HTML));
    }


    public static boolean isPDF(Group group){
        if (group == null)
            return false;
        return !isHTML(group);
    }

    /**
     * Only whether "lastBuildUpdatedAssets" exists in the "prefs" file matters; any stored value,
     * even an empty one, selects pdf.
     */
    private String getLegacyType(){
        String downloaded = FAZApp.get().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("lastBuildUpdatedAssets", null);
        if (downloaded != null){
            return "pdf";
        }
        return "html";
    }

    /**
     * Used by getIssueType and isSelectedTypeForGroup whenever no per-type choice is saved.
     */
    public String getIssueDefaultType(){
        return App.get().getDefaultPreferences().getString(K_DEFAULT_ISSUE_TYPE, getLegacyType());
    }

    public void setIssueDefaultType(String newType){
        // commit writes synchronously before the event, so listeners that read preferences see the
        // new value.
        App.get().getDefaultPreferences().edit().putString(K_DEFAULT_ISSUE_TYPE, newType).commit();
        EV.post(EV_ISSUES_TYPE_CHANGED, null);
    }

    public static String displayGroupName(Group group){
        if (group == null || group.getName() == null)
            return null;
        return group.getName().toUpperCase(Locale.getDefault());
    }


    /**
     * A null group writes nothing and posts no event.
     */
    public void setIssueType(String newType, GroupType group){
        if (group == null){
            return;
        }

        App.get().getDefaultPreferences().edit().putString(K_SAVED_ISSUE_TYPE+group.groupType(), newType).commit();
        EV.post(EV_ISSUES_TYPE_CHANGED, group);
    }

    public String getIssueType(GroupType group){
        if (group == null){
            return null;
        }

        String savedType = App.get().getDefaultPreferences().getString(K_SAVED_ISSUE_TYPE+group.groupType(), null);
        if (savedType == null){
            return getIssueDefaultType();
        }

        return savedType;
    }

    /**
     * Without a saved type, the group is selected if its html flag matches the default, or
     * otherwise if no other group of its type matches the default. Example: default "html", a pdf
     * FAZ group with an FAZ_HTML sibling gives false, and with no html sibling gives true. A saved
     * "html" or "pdf" must match the group; any other saved value selects every group.
     */
    public boolean isSelectedTypeForGroup(Group group){
        if (group == null)
            return false;

        GroupType groupType = GroupType.fromGroup(group);

        String savedType = App.get().getDefaultPreferences().getString(K_SAVED_ISSUE_TYPE + groupType.groupType(), null);
        if (savedType == null){
            boolean isDefaultHTML = getIssueDefaultType().equalsIgnoreCase("html");
            if (isHTML(group) == isDefaultHTML)
                return true;

            List<Group> allGroups = getGroupsForType(groupType);

            if (allGroups != null && allGroups.size() > 1){
                for (Group g : allGroups){
                    if (g.getGroupId() == group.getGroupId())
                        continue;

                    if(isHTML(g) == isDefaultHTML) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            if (savedType.equalsIgnoreCase("html")){
                if (!isHTML(group))
                    return false;
            } else if (savedType.equalsIgnoreCase("pdf")){
                if (isHTML(group))
                    return false;
            }

        }

        return true;
    }

    /**
     * Only for FAZ issues: returns the first subgroup document with the same release date and
     * filetype, or null.
     */
    public static Issue getRegionalIssue(Issue issue){
        if (issue == null || issue.getGroup() == null || !isFAZ(issue.getGroup()))
            return null;

        Group group = issue.getGroup();
        List<Group> subs = group.getSubGroups();

        for (Group sub : subs){
            Issue subIssue = sub.getDocumentByDate(issue.getReleaseDateFull());
            if (subIssue != null && subIssue.getFiletype().equals(issue.getFiletype())){
                return subIssue;
            }
        }

        return null;
    }

    /**
     * Falls back to the issue itself when getParentIssue finds nothing.
     */
    public static Issue getParentIssueOfSelf(Issue issue){
        Issue parent = getParentIssue(issue);
        if (parent != null)
            return parent;
        return issue;
    }

    /**
     * Needs a non-null issue; looks up parentId only in the parent group of the issue's own group,
     * and parentId -1 or lower means none.
     */
    public static Issue getParentIssue(Issue issue){
        if (!isFAZ(issue.getGroup())){
            return null;
        }

        if (issue.getParentId() > -1){
            Group parent = issue.getGroup().getParentGroup();
            if (parent != null){
                Issue parentIssue = parent.getDocumentById(issue.getParentId());
                if (parentIssue != null)
                    return parentIssue;
            }
        }

        return null;
    }

    /**
     * Html editions map to their pdf key, e.g. an FAS_HTML issue returns the same-date document of
     * the first FAS group that has one; pdf and other issues, and html ones with no match, come
     * back unchanged.
     */
    public static Issue getIssueToBuy(Issue issue){

        if (issue == null)
            return null;

        String uKey = issue.getGroup().getProperties().getUniqueKey();
        String parentsKey = uKey;

        if (uKey.equalsIgnoreCase(K_UNIQUE_FAZ_HTML))
            parentsKey = K_UNIQUE_FAZ;
        else if (uKey.equalsIgnoreCase(K_UNIQUE_WOCHE_HTML))
            parentsKey = K_UNIQUE_WOCHE;
        else if (uKey.equalsIgnoreCase(K_UNIQUE_FAS_HTML))
            parentsKey = K_UNIQUE_FAS;

        if (!uKey.equalsIgnoreCase(parentsKey) && App.get().getState().getPdfPlaces() != null){

            List<Group> allGroups = App.get().getState().getPdfPlaces().getGroups();
            for (Group g : allGroups){

                if (g.getProperties().getUniqueKey().equalsIgnoreCase(parentsKey)){
                    Issue corresponding = g.getDocumentByDate(issue.getReleaseDateFull());
                    if (corresponding != null)
                        return corresponding;
                }
            }
        }

        return issue;
    }

    /**
     * Returns the issue itself when its filetype already matches. Otherwise it searches main
     * groups of the same GroupType for a same-date document with that filetype, and returns null
     * if none exists or places are not loaded.
     */
    public static Issue getIssueWithType(String type, Issue issue){

        if (issue == null)
            return null;

        if (issue.getFiletype().equals(type))
            return issue;

        GroupType group = GroupType.fromGroup(issue.getGroup());

        if (App.get().getState().getPdfPlaces() != null){

            List<Group> allGroups = getMainGroups();
            for (Group g : allGroups){

                if (GroupType.fromGroup(g) == group){

                    List<Issue> issues = g.getAllDocumentsByDate(issue.getReleaseDateFull());
                    if (issues != null){
                        for (Issue i : issues){
                            if (i.getFiletype().equals(type)){
                                return i;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * For FAZ or FAS issues, the first Magazin group decides the result: its same-date document is
     * returned, or null, without trying later Magazin groups.
     */
    public static Issue getBeilageIssue(Issue issue){
        if (issue != null && issue.getGroup() != null && (isFAZ(issue.getGroup()) || isFAS(issue.getGroup())) && App.get().getState() != null && App.get().getState().getPdfPlaces() != null && App.get().getState().getPdfPlaces().getGroups() != null){

            List<Group> all = getMainGroups();
            for (Group g : all){
                if (isMagazin(g)){
                    return g.getDocumentByDate(issue.getReleaseDateFull());
                }
            }
        }
        return null;
    }

    /**
     * A missing or non-numeric issueId makes parseInt throw, and the catch turns that into null;
     * the pdf places are searched before the current user issues model.
     */
    public Issue findIssueFromUrl(String url){
        if (url == null || url.length() == 0)
            return null;

        Uri urlUri = Uri.parse(url);
        String sId = urlUri.getQueryParameter("issueId");
        Issue issue = null;

        try{
            int id = Integer.parseInt(sId);
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null){
                issue = App.get().getState().getPdfPlaces().findDocumentById(id);
            }

            if (issue == null && mCurrUserIssuesModel != null){
                issue = mCurrUserIssuesModel.getIssueById(id);
            }

        }catch(Throwable th){
            return null;
        }

        return issue;
    }

    /**
     * Defaults to enabled until a value is saved.
     */
    public boolean getAVArticlesEnabled(){
        return App.get().getDefaultPreferences().getBoolean(K_SAVED_AV_ARTICLES, true);
    }

    public void setAVArticlesEnabled(boolean enabled){
        App.get().getDefaultPreferences().edit().putBoolean(K_SAVED_AV_ARTICLES, enabled).commit();
    }

    /**
     * Keeps, keyed by id, only the model's issues that the app's access policy allows.
     */
    @Override
    public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel model) {
        SparseArray<Issue> issues = new SparseArray<>();
        DocAccessFilter accessPolicy = App.get().getAccessPolicy();
        for (int i = 0; i < model.mIssuesById.size(); i++) {
            Issue issue = model.mIssuesById.valueAt(i);
            if (accessPolicy.hasDocAccess(issue))
                issues.put(issue.getId(), issue);
        }
        return issues;
    }

    /**
     * A model update is requested only when the restore carries at least one document; every tag
     * is still passed on to the base policy.
     */
    @Override
    public boolean uiEvent(String tag, Object object) {

        if (tag.equals("evHistoricalRestoreLoaded")){

            if (object instanceof P4PHistoricalRestore) {
                P4PHistoricalRestore hist = (P4PHistoricalRestore) object;
                if (hist.getPdfPlaces() != null && hist.getPdfPlaces().getAllDocs().size() > 0){
                    requestModelUpdate(true);
                }
            }
        }

        return super.uiEvent(tag, object);
    }
}
