/*
 * Stand-in for the Localytics SDK (com.localytics.androidx), which no registry serves.
 * Only the members the app calls. No Localytics service is reached: nothing is tagged, sent or shown.
 */
package com.localytics.androidx;

import java.util.Map;

public interface AnalyticsListener {
    void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionWillClose();

    void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);
}
