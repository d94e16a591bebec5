/*
 * Holds what is known about a notification for click handling: its intent, title, description and
 * raw action string, plus that action parsed as a JSON object when parsing succeeds.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;

import org.json.JSONObject;

public class NotificationInfo {
    public final Intent intent;
    public final String title;
    public final String description;
    public final String action;
    public final JSONObject actionJson;

    NotificationInfo(Intent intent, String title, String description, String action) {
        this.intent = intent;
        this.title = title;
        this.description = description;
        this.action = action;
        JSONObject jsonObject = null;
        // Strings of length 0 or 1 are not parsed. A string that is not a valid JSON object leaves
        // actionJson null instead of throwing.
        if (action != null && action.length() > 1) {
            try {
                jsonObject = new JSONObject(action);
            } catch (Throwable t) {
            }
        }
        actionJson = jsonObject;
    }

    @Override
    public String toString() {
        // Leaves out the intent and the raw action string.
        return "NotificationInfo{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", actionJson=" + actionJson +
                '}';
    }
}
