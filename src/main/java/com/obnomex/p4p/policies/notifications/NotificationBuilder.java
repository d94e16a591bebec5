package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.Map;

/**
 * A notification builder and issuer.
 *
 * <p>
 * Here only the base setting are implemented. You can set Title, Body Text.
 *
 */

public abstract class NotificationBuilder {

    /**
     * NotificationOutput
     */
    protected NotificationOutput mNotificationOutput;

    /**
     * Title
     */
    protected String mTitle;

    /**
     * Body Text
     */
    protected String mBodyText;

    /**
     * Intent for PendingIntent.getActivity
     */
    protected Intent mIntent;

    /**
     * Sound Uri for notification
     */
    protected Uri mSoundUri;

    /**
     * Accent color for the notification.
     */
    protected Integer mAccentColor;

    /**
     * Notification custom data.
     */
    protected Map<String, String> mData;

    /**
     * @param notificationOutput
     *            NotificationOutput
     * @param eventIntent
     *            Intent for PendingIntent.getActivity
     */
    NotificationBuilder(NotificationOutput notificationOutput, Intent eventIntent) {
        // Package-private, so only classes in this package can subclass it directly.
        mNotificationOutput = notificationOutput;
        mIntent = eventIntent;
    }

    /**
     * Sets the accent color for this notification to a color.
     *
     * @param accentColor
     *            A literal color value
     * @return this NotificationBuilder
     */
    public NotificationBuilder setAccentColor(int accentColor) {
        // Stays null until an accent color setter is called.
        mAccentColor = accentColor;
        return this;
    }

    /**
     * Sets the accent color for this notification to the color of the specified resource.
     *
     * @param accentColorResourceId
     *            A color resource id.
     * @return this NotificationBuilder
     */
    public NotificationBuilder setAccentColorResource(int accentColorResourceId) {
        // The color is resolved now. An unknown resource id throws Resources.NotFoundException.
        mAccentColor = ContextCompat.getColor(App.get(), accentColorResourceId);
        return this;
    }

    /**
     * Set the body text for the notification.
     *
     * @param bodyTextId
     *            string resource id
     * @return this NotificationBuilder
     */
    public NotificationBuilder setBodyText(int bodyTextId) {
        // The string is resolved when this is called, not when the notification is built.
        mBodyText = App.get().getString(bodyTextId);
        return this;
    }

    /**
     * Set the body text for the notification.
     *
     * @param bodyText
     *            bodyText
     * @return this NotificationBuilder
     */
    public NotificationBuilder setBodyText(String bodyText) {
        mBodyText = bodyText;
        return this;
    }

    /**
     * Set data.
     *
     * @param data
     *            data
     * @return this NotificationBuilder
     */
    public NotificationBuilder setData(Map<String, String> data) {
        // Stores the given map itself, so later changes to it show up when the notification is
        // built.
        mData = data;
        return this;
    }

    /**
     * Customize sound uri.
     *
     * @param soundUri
     *            soundUri
     * @return this NotificationBuilder
     */
    public NotificationBuilder setSound(final Uri soundUri) {

        mSoundUri = soundUri;

        return this;
    }

    /**
     * Set the title for the notification.
     *
     * @param titleId
     *            string resource id
     * @return this NotificationBuilder
     */
    public NotificationBuilder setTitle(int titleId) {
        mTitle = App.get().getString(titleId);
        return this;
    }

    /**
     * Set the title for the notification.
     *
     * @param title
     *            title
     * @return this NotificationBuilder
     */
    public NotificationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Builds and issues the notification.
     */
    public abstract boolean buildAndNotify();

}
