/*
 * Default data provider that forwards each filter bound and the group list to the app callback of
 * the TMGSManager singleton, looking the callback up again on every call.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Group;

import java.util.Date;
import java.util.List;

/**
 * Takes the filter data from the app callback of the TMGSManager.
 */
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {

    /**
     * Each getter calls through TMGSManager.get() without a null check, so the manager and its
     * callback must exist before a filter popup asks for data.
     */
    @Override
    public Date getMinSearchDate() {
        return TMGSManager.get().getAppCallback().getMinSearchDate();
    }

    @Override
    public Date getMaxSearchDate() {
        return TMGSManager.get().getAppCallback().getMaxSearchDate();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
    }

    @Override
    public List<Group> getSearchableGroups() {
        return TMGSManager.get().getAppCallback().getSearchableGroups();
    }
}
