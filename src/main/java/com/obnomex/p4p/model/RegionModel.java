/*
 * Keeps the user's region choices for each main group and saves them as one JSON string in the
 * default preferences under PREF_REGIONS. Each array actually lists the ids of subgroups the user
 * has turned off, keyed by "g" plus the main group's parent-or-self id, for example
 * {"g244":[301]}. A group absent from its array counts as selected, so with nothing stored every
 * local edition is shown. setSelectedRegion edits the in-memory object, writes it back and posts
 * events, while the other methods only read the in-memory object.
 */
package com.obnomex.p4p.model;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * there should only one authority ( this ) to get regions
 */
public class RegionModel {
public static final String PREF_REGIONS ="selectedRegions";

    //json:{"g244":[kaernten, salzburg],"si":[kaernten]}

    private JSONObject mSelectedRegions;

    /**
     * Reads the stored JSON once. A missing, empty or malformed value leaves an empty object, so
     * every region starts selected.
     */
    public RegionModel() {
        try {
            String PREF_SELECTED_REGIONS = App.get().getDefaultPreferences().getString(PREF_REGIONS, null);
            if (PREF_SELECTED_REGIONS != null && PREF_SELECTED_REGIONS.length() > 0)

                mSelectedRegions = new JSONObject(PREF_SELECTED_REGIONS);
        } catch (JSONException _e) {
            _e.printStackTrace();
        }
        if (mSelectedRegions == null) mSelectedRegions = new JSONObject();

    }

    /**
     * Serialises the whole object and replaces the stored string with it.
     */
    private void saveSelection() {
        /*
          new json:{"g244":[kaernten, salzburg],"si":[kaernten]}
         */
        App.get().getDefaultPreferences().edit().putString(PREF_REGIONS, mSelectedRegions.toString()).commit();
    }

    /**
     * Collects the documents of every selected region under the main group and sorts them only if
     * a comparator is given. A null main group yields null, and no selected region yields an empty
     * list.
     */
    public List<Issue> getIssuesForMainGroup(Group _mainGroup, Comparator<Issue> _compre) {
        if (_mainGroup == null) return null;
        List<Issue> list = new ArrayList<>();
        for (Group selectedItem : getSelectedRegions(_mainGroup)) {
            list.addAll(selectedItem.getDocuments());
        }

        if (_compre != null) Collections.sort(list, _compre);
        return list;
    }


    /*
    * returns selected groups for given _mainGroup
    * */
    public List<Group> getSelectedRegions(Group _mainGroup) {
        // Keeps the local-edition subgroups whose id is not in the main group's array. For
        // example, subgroups 301 and 302 with stored [301] give only 302, and a main group without
        // subgroups gives an empty list.
        JSONArray sels = mSelectedRegions.optJSONArray("g" + _mainGroup.getParentGroupIdOrSelfId());
        List<Group> list = new ArrayList<>();
        boolean addThis;
        if (_mainGroup.getSubGroups() != null) {
            for (Group subGrp : _mainGroup.getSubGroups()) {
                if (!subGrp.isLocalEdition()) continue;
                addThis = true;
                if (sels != null) {
                    for (int s = 0; s < sels.length(); s++) {
                        if (sels.optInt(s) == subGrp.getGroupId()) {
                            addThis = false;
                            break;
                        }
                    }
                }
                if (addThis) list.add(subGrp);
            }
        }
        return list;
    }

    public boolean isIssueInSelectedRegion(Issue _issue) {
        return isSelectedRegion(_issue.getGroup());
    }

    /**
     * False only when the edition's id is in its main group's array. A null edition is false, and
     * a group with no stored array counts as selected.
     */
    public boolean isSelectedRegion(Group _edition) {
        if (_edition == null) return false;
        JSONArray sels = mSelectedRegions.optJSONArray("g" + _edition.getParentGroupIdOrSelfId());
        if (sels != null)
            for (int s = 0; s < sels.length(); s++) {
                if (sels.optInt(s) == _edition.getGroupId()) {
                    return false;
                }
            }
        //no sels default selceted
        return true;
    }

    /**
     * Selecting removes the edition's id from the array, and deselecting adds it once. After a new
     * deselection, if every subgroup that has documents is now in the array, the main group's own
     * id is removed when present and evRegionAddedMainGroup is also posted. Any change is saved
     * and announced with evRegionChangedForGroup. Anything thrown inside is caught and dropped.
     */
    public void setSelectedRegion(Group _edition, Group _mainGroup, boolean _select) {
        /*
         new json:{"g244":[kaernten, salzburg],"si":[kaernten]}
         */


        if (_mainGroup == null) return;
        //exception if mainGroup not found
        try {
            JSONArray sels = mSelectedRegions.optJSONArray("g" + _mainGroup.getParentGroupIdOrSelfId());
            boolean saveSelection = false, mainGroupRemoved = false;
            if (sels == null) {
                sels = new JSONArray();
                // A main group seen for the first time gets an empty array stored and events
                // posted even if nothing else changes, for example when selecting an edition that
                // was never deselected.
                saveSelection = true;
            }

            if (_select) {
                //====select
                for (int s = 0; s < sels.length(); s++) {
                    if (sels.optInt(s) == _edition.getGroupId()) {
                        sels.remove(s);
                        saveSelection = true;
                        break;
                    }
                }
            } else {
                //---deselect

                boolean alreadyDeselected = false;
                for (int a = 0; a < sels.length(); a++) {
                    if (sels.optInt(a) == _edition.getGroupId()) {
                        alreadyDeselected = true;
                        break;
                    }
                }

                if (!alreadyDeselected) {
                    sels.put(_edition.getGroupId());
                    saveSelection = true;
                    //check if all deselected remove main group
                    List<Group> subgroups = _mainGroup.getSubGroups();
                    boolean allFound = true;
                    for (Group group : subgroups) {
                        boolean found = false;
                        for (int a = 0; a < sels.length(); a++) {
                            if (sels.optInt(a) == group.getGroupId()) {
                                found = true;
                                break;
                            }
                        }
                        // Subgroups without documents are not shown, so their still being selected
                        // does not block the all-deselected case.
                        if (!found) {
                            //if a region has documents
                            //otherwise it wont be shown
                            if (group.getDocuments() != null && group.getDocuments().size() > 0) {
                                allFound = false;
                                break;
                            }
                        }
                    }

                    if (allFound) {
                        //alle yusamm, main group entfohre
                        for (int b = 0; b < sels.length(); b++) {
                            if (sels.optInt(b) == _mainGroup.getParentGroupIdOrSelfId()) {
                                sels.remove(b);
                                saveSelection = true;
                                mainGroupRemoved = true;
                                break;
                            }
                        }
                    }
                }
                //<----end deselect
            }
            if (saveSelection) {
                mSelectedRegions.put("g" + _mainGroup.getParentGroupIdOrSelfId(), sels);
                saveSelection();
                //todo update ui
                EV.post("evRegionChangedForGroup", _mainGroup);
                if (mainGroupRemoved) {
                    EV.post("evRegionAddedMainGroup", _mainGroup);
                }
            }
        } catch (Throwable _t) {
        }
    }

}
