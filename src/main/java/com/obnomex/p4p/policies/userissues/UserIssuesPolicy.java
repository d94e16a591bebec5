/*
 * Holds the user's current issues model, loads it from an encrypted JSON file in the base data dir
 * on the P4P serial executor once "evAppInitDone" arrives, and writes each newly set model back
 * there on the same executor. Changes go through a builder from modify() and end in
 * buildAndUpdate. Whenever setUserIssuesModel installs a model, it posts "evUserIssuesUpdated"
 * with the processed issues and creates or signals an event accumulator that asks for a rebuild
 * after init, access or region events. It also merges the user's issues with the catalog of all
 * docs into one stack per main group, filtered by region, hidden state and doc access.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.util.FilesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UserIssuesPolicy implements EvReceiver {
    public static final String TAG = "P4PLib2";

    /**
     * Name of the model file under the base data dir; the load and save tasks both use it.
     */
    private static final String USER_ISSUES_MODEL_FILE_NAME = "uim";

    /**
     * Read and written only inside synchronized(this) by the getter and setter; stays null until
     * the first load task has built a model.
     */
    protected UserIssuesModel mCurrUserIssuesModel;

    //model update triggers
    protected UserModelUpdateTrigger mUserModelUpdateTrigger;

    //region support
    protected RegionModel mRegionModel = null;

    /**
     * Loading does not start here but when "evAppInitDone" reaches uiEvent.
     */
    public UserIssuesPolicy() {
        EV.register("evAppInitDone", this);
    }

    /**
     * local add, returns true if anything added,
     */
    public boolean addUserIssues(boolean processModel, Issue...added){
        // Returns false without building when nothing is passed or the model is not loaded yet;
        // otherwise every issue goes into one builder and a single unprocessed build, so adding
        // three issues triggers one rebuild, not three.
        if (added==null || added.length==0 || getUserIssuesModel()==null){
            return false;
        }
        UserIssuesModelBuilder b = getUserIssuesModel().modify();
        for (int i=0;i<added.length;i++){
            b.addIssue(added[i], processModel);
        }
        b.buildAndUpdate(false);
        return true;
    }

    /**
     * Keyed by issue id, so two entries with the same id would leave only the last one seen.
     */
    public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel model){
        SparseArray<Issue> issues = new SparseArray<>();
        DocAccessFilter accessFilter = App.get().getAccessPolicy();
        for (int i=0;i<model.mIssuesById.size();i++){
            Issue issue = model.mIssuesById.valueAt(i);
            if (accessFilter.hasDocAccess(issue)){
                issues.put(issue.getId(), issue);
            }
        }
        return issues;
    }

    @Nullable
    protected List<Object> getAllUserAvailableIssuesAsGroupStacks(UserIssuesModel model, boolean replaceSingleStacksWithIssue) {
        AppState state = App.get().getState();
        // Returns null, not an empty list, until app state exists.
        if (state==null) return null; //not initialized
        List<Issue> allDocs = state.getPdfPlaces().getAllDocs();
        // Stacks are sorted by their cover issue's group name, and issues by date, then main group
        // name, then subgroup name, with the app access policy as the filter.
        List<Object> objects = App.get().getUserIssuesPolicy().getAllVisibleIssuesMergedAsGroupStacks(model, getRegionModel(), allDocs, Sort.IssuesAndStacks.BY_COVER_ISSUE_GROUP_NAME, Sort.Issues.BY_DATE_THEN_MAIN_GROUP_NAME_THEN_SUBGROUP_NAME, App.get().getAccessPolicy());

        if (replaceSingleStacksWithIssue){
            for (Object o : objects){
                if (o instanceof IssueStack){
                    IssueStack issueStack = (IssueStack)o;
                    // A parent group id of 0 or more marks a subgroup; such a stack gets the
                    // parent group's issue whose id matches the cover issue's parent id as its new
                    // cover, and keeps its old cover if no such issue is found.
                    if(issueStack.getCoverIssue().getGroup().getParentGroupId()>=0){ //only a subgroup
                        Issue par = issueStack.getCoverIssue().getGroup().getParentGroup().getDocumentById(issueStack.getCoverIssue().getParentId());
                        if (par!=null){
                            issueStack.setCoverIssue(par);
                        }
                    }
                }
            }
        }
        return objects;
    }

    public List<Issue> getAllVisibleIssuesMerged(Collection<Issue> issues, Comparator<Issue> issueComparator, DocAccessFilter docAccessFilter){
        return null;
    }

    /**
     * gets all the visible issues to be presented to the user
     * @param regionSupport   region support to filter issues by region, can be null
     * @param issues          to be added/merged with model issues
     * @param userIssuesModel current issues that belong to the user, these are always added in even if they don't
     *                        appear in the issues collection
     * @return a list of issue stacks, one per main group
     */
    public List<Object> getAllVisibleIssuesMergedAsGroupStacks(UserIssuesModel userIssuesModel, RegionModel regionSupport, Collection<Issue> issues, Comparator<Object> stackComparator, Comparator<Issue> issueComparator, DocAccessFilter docAccessFilter){

        // With no model the merge starts from an empty list; the list is then changed in place by
        // the removals and additions below.
        List<Issue> userIssues = userIssuesModel==null?new ArrayList<Issue>():userIssuesModel.getAllAccessibleUserIssues(null);

        // A null filter keeps every user issue.
        if(docAccessFilter!=null) { //filter out user issues without doc access
            Iterator<Issue> it = userIssues.iterator();
            while (it.hasNext()) {
                Issue issue = it.next();
                if (!docAccessFilter.hasDocAccess(issue))
                    it.remove();
            }
        }

        // Each catalog issue must pass four checks in this order: inside the selected region (or
        // no region model), not hidden and not in a hidden group, doc access (when a filter is
        // given), and an id the model does not already hold, so an issue already held by the user
        // is not added twice.
        if (issues!=null){

            //adds the issues not yet held by the user model
            Iterator<Issue> issueIter = issues.iterator();
            while (issueIter.hasNext()){
                Issue issue = issueIter.next();
                boolean inRegionFilter = regionSupport==null || regionSupport.isIssueInSelectedRegion(issue);
                if (!inRegionFilter) {
                    continue; //only add if in region
                }
                if (userIssuesModel!=null && userIssuesModel.isIssueHiddenOrInHiddenGroup(issue)) {
                    continue; //just ignore these entries
                }

                if (docAccessFilter!=null){
                    boolean access = docAccessFilter.hasDocAccess(issue);

                    if (!access){
                        continue; //check for availability, eg for docs available on store and not yet purchased -> we want not to include those
                    }

                }
                if (userIssuesModel==null || !userIssuesModel.hasIssue(issue.getId())) {
                    userIssues.add(issue); //newly added issue
                }
            }
    }

        // Sorting before grouping means each stack receives its issues in issueComparator order,
        // and the first issue of each group in that order is the one that creates the stack.
        Collections.sort(userIssues, issueComparator);

        //group by parent group (or own group)
        SparseArray<IssueStack> groupIdsToIssues = new SparseArray<>();
        for (int i=0;i<userIssues.size();i++){
            Issue issue = userIssues.get(i);
            // Subgroup issues are grouped under their parent group's id, so an issue of group 7
            // and one of a subgroup whose parent is 7 end up in the same stack.
            int groupId = issue.getGroup().getParentGroupIdOrSelfId();
            IssueStack issueStack = groupIdsToIssues.get(groupId);

            if (issueStack==null){
                groupIdsToIssues.put(groupId, new IssueStack(issue));
            }else{
                issueStack.appendIssue(issue, false);
            }
        }

        // SparseArray values come out in ascending group id order; the final order comes from
        // stackComparator.
        List<Object> stacks = new ArrayList<>(groupIdsToIssues.size());
        for (int i=0;i<groupIdsToIssues.size();i++){
            stacks.add(groupIdsToIssues.valueAt(i));
        }

        //sort stacks
        Collections.sort(stacks, stackComparator);
        return stacks;
    }

    /**
     * The lazy creation is not inside the lock that guards the model field.
     */
    public RegionModel getRegionModel(){
        if (mRegionModel==null){
            mRegionModel = new RegionModel();
        }
        return mRegionModel;
    }

    public UserIssuesModel getUserIssuesModel(){
        synchronized (this) {
            return mCurrUserIssuesModel;
        }
    }

    /**
     * Reads the whole decrypted file, parses it as JSON, loads it into a new builder and builds
     * with processing; a missing file builds an empty model instead. Any exception from opening,
     * decrypting, reading or parsing runs loadingUserIssuesModelFailover, and errors from the
     * failover are dropped.
     */
    protected void loadSavedUserIssuesModel(){
        //User issues model
        Runnable task = new Runnable(){
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                InputStream is = null;

                try
                {

                    File file = new File(App.get().getStoragePolicy().getBaseDataDir(), USER_ISSUES_MODEL_FILE_NAME);

                    if (file.exists()) {

                        is = FilesUtil.openCryptedFileInputStream(file, App.get().getAppConsts()
                                .GENERAL_MODEL_PASSWORD());

                        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        String line = r.readLine();
                        while (line!=null){
                            // Lines are joined without separators; this does not change the parsed
                            // JSON, since raw line breaks can only sit between tokens.
                            builder.append(line);
                            line = r.readLine();
                        }
                        r.close();

                        JSONObject json = new JSONObject(builder.toString());

                        UserIssuesModelBuilder b = newUserIssuesModelBuilder();
                        b.loadFromJson(json);

                        b.buildAndUpdate(true);

                        return;
                    } else {

                        UserIssuesModelBuilder b = newUserIssuesModelBuilder();
                        b.buildAndUpdate(true);

                    }


                } catch (Throwable t1) {
                    try {
                        t = System.currentTimeMillis();
                        loadingUserIssuesModelFailover();
                    } catch (Throwable t2) {
                    }

                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (Throwable ignored) {

                    }

                }
            }


        };

        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * Overridable fallback used when loading throws; by default it builds and installs an empty,
     * processed model.
     */
    protected void loadingUserIssuesModelFailover(){
        //by default empty model
        UserIssuesModelBuilder b = newUserIssuesModelBuilder();
        b.buildAndUpdate(true);
    }

    /**
     * Overridable factory so subclasses can supply their own builder type to load, failover and
     * sync.
     */
    public UserIssuesModelBuilder newUserIssuesModelBuilder(){
        return new UserIssuesModelBuilder();
    }

    /**
     * returns the user's available issues grouped as stacks, with subgroup stacks covered by their parent issue
     */
    public List<Object> processUserIssues(UserIssuesModel m){
        // Subgroup stacks get their parent issue as cover.
        List<Object> result = getAllUserAvailableIssuesAsGroupStacks(m, true);
        return result;
    }

    /**
     * takes an input list and replace any stack with one entry with the single issue it holds
     */
    public List<Object> replaceSingleIssueStacksWithIssue(List<Object> input, boolean replaceSingleIssuesMapToOneGroup){
        // Non-stack entries are copied as they are; a stack with more than one issue is kept, and
        // a single-issue stack is kept when its cover is in a subgroup or its group has subgroups,
        // otherwise it is replaced by its only issue.
        List<Object> out = new ArrayList<>(input.size());
        for (int i=0;i<input.size();i++){
            Object o = input.get(i);
            if (!(o instanceof IssueStack)){
                out.add(o);
            }else{
                //check if stack is just holding a single issue of one group (-> for display and user see just an issue not an unevolved stack)
                // if it's just grouping more issues always return the single stack
                IssueStack issueStack = (IssueStack)o;

                if (issueStack.getIssues().size()>1){
                    out.add(issueStack);
                }else{
                    if (issueStack.getCoverIssue().getGroup().getParentGroupId()>=0 || (issueStack.getCoverIssue().getGroup().getSubGroups()!=null && issueStack.getCoverIssue().getGroup().getSubGroups().size()>0)){ //only one main group/parent group
                        out.add(issueStack);
                    }else{
                        out.add(issueStack.getIssues().get(0));
                    }
                }
            }
        }
        return out;
    }

    /**
     * start user model build
     */
    public void requestModelUpdate(boolean processModel){
        // Rebuilds the current model unchanged, e.g. to reapply access or region filters; does
        // nothing before the first load finishes.
        if (getUserIssuesModel()!=null){ //null until the model is loaded
            getUserIssuesModel().modify().buildAndUpdate(processModel);
        }
    }

    /**
     * Writes m.toJson() to the encrypted model file on the serial executor; any failure is
     * swallowed and not reported to the caller.
     */
    public void saveUserIssueModel(final UserIssuesModel m){
        //save async
        Runnable task = new Runnable(){
            @Override
            public void run() {

                final long t = System.currentTimeMillis();
                OutputStream os = null;

                try{

                    os = FilesUtil.openCryptedFileOutputStream(new File(App.get().getStoragePolicy().getBaseDataDir(), USER_ISSUES_MODEL_FILE_NAME), App.get().getAppConsts().GENERAL_MODEL_PASSWORD());

                    PrintWriter w = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

                    JSONObject jsonObject = m.toJson();
                    w.write(jsonObject.toString());
                    w.flush();
                    w.close();

                }catch(Throwable t1){
                    //if not able to write just don't save
                }finally {
                    try{
                        if (os!=null) os.close();
                    }catch(Throwable t2){};
                }

            }
        };

        App.get().getP4PSerialExecutor().execute(task);
    }

    /**
     * Everything runs under the lock: store the model, post its processed issues, create the
     * trigger on the first call or tell it the rebuild finished on later calls, then queue a save,
     * so every installed model is also written to disk.
     */
    public void setUserIssuesModel(UserIssuesModel userIssuesModel){
        synchronized (this) {
            mCurrUserIssuesModel = userIssuesModel;
            //push event as soon as done
            EV.post("evUserIssuesUpdated", userIssuesModel.getProcessedIssues());//user issues
            if (mUserModelUpdateTrigger==null){
                mUserModelUpdateTrigger = new UserModelUpdateTrigger();
            }else{
                mUserModelUpdateTrigger.processingDone();
            }
            saveUserIssueModel(userIssuesModel);
        }
    }

    /**
     * evaluates and sets if local issue access is granted or not, based on the external abo access
     */
    public void syncLocalAccess(){
        try {
            UserIssuesModel model = getUserIssuesModel();
            UserIssuesModelBuilder mb = model.modify();
            AppState s = App.get().getState();
            if (s==null) return;

            PdfPlaces allDocs = s.getPdfPlaces();
            if (allDocs==null) return;

            //check if has full access
            Collection<Integer> localIssues = model.getLocalAccessIssueIds();
            for (Integer id : localIssues){
                Issue i = allDocs.findDocumentById(id);
                if (i==null) continue;
                boolean hasAccess = App.get().getAccessPolicy().hasExternalAboAccess(i);
                mb.setIssueLocalDocAccess(i.getId(), hasAccess);

            }
            mb.buildAndUpdate(true);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public boolean uiEvent(String evId, Object data) {
        // Returns false when the model already exists and true otherwise, for any event id.
        if (evId.equals("evAppInitDone")){
            if (getUserIssuesModel()!=null){
                return false; //already initialized
            }
            loadSavedUserIssuesModel();
        }

        return true;
    }

    /**
     * Set up with 2000L and the init, doc-access and region-change event ids; when it reports
     * accumulated events it marks processing as started and requests a processed rebuild, which
     * ends in setUserIssuesModel calling processingDone.
     */
    protected class UserModelUpdateTrigger extends EventAccumulator{
        public UserModelUpdateTrigger() {
            super(2000L, "evAppInitDone", "evDocAccessUpdated", "evRegionChangedForGroup");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            processingStarted();
            requestModelUpdate(true);
        }
    }

}
