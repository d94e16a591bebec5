/*
 * The filter controller queries this interface for the earliest and latest searchable date, an
 * optional range limit string and the groups it offers; the default implementation forwards all
 * four to the app callback.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Group;

import java.util.Date;
import java.util.List;

/**
 * Supplies the date bounds and groups the filter popups of a TMGSFilterController offer.
 */
public interface TMGSFilterControllerDataProvider {

    Date getMinSearchDate();

    Date getMaxSearchDate();

    /**
     * @return the limit of a selectable date range (see TMGSDateRangeLimit), or null for no limit
     */
    String getSelectableDateRangeLimitParam();

    List<Group> getSearchableGroups();
}
