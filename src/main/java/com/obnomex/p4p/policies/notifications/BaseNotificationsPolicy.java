/*
 * Maps output ids to notification outputs and, on Android O and later, to channels created or
 * reused through the system NotificationManager. createNotificationOutput turns an id prefix into
 * a single or multiple output, and that output's constructor gets its channel from
 * getNotificationChannel. That method reuses a matching channel or deletes same-family channels
 * with another sound; when nothing matches, it derives a sound-specific id with
 * getCustomizedChannelId and builds the channel in createNotificationChannel. Each output hands
 * out notification ids from its own range, kept in shared preferences so numbering continues
 * across restarts, and clears that range on request. Unknown ids get an output whose builder never
 * posts anything.
 */
package com.obnomex.p4p.policies.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.obnomex.audio.media.NotificationChannelBadgeSetter;
import com.obnomex.audio.media.NotificationChannelIdResolver;
import com.obnomex.audio.media.NotificationChannelLightSetter;
import com.obnomex.audio.media.NotificationChannelSoundSetter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Basic Notification Policy.
 * 
 * <p>
 * For Oreo notification channel:<br>
 * MAIN_SINGLE_NOTIFICATION_CHANNEL_ID: Notification channel with at most one notification, with
 * badge and with sound.<br>
 * MAIN_SILENT_NOTIFICATION_CHANNEL_ID: Notification channel with at most one notification, with
 * badge, without sound.<br>
 * MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID: Notification channel with at most
 * MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS notifications, with badge and with sound.<br>
 * MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID: Notification channel with at most
 * MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS, with badge, without sound.<br>
 * 
 * <p>
 * In the implementing classes the notification classes must be derived from
 * BaseSingleNotificationOutput or BaseMultipleNotificationOutput instead of BaseNotificationOutput,
 * just overriding the clear method.
 *
 */
public abstract class BaseNotificationsPolicy extends NotificationsPolicy {

    /**
     * Channel ids also act as prefixes: a channel with a custom sound gets an id such as
     * mainSingleNotificationChannel_SOUND_ding, which is why the sound-capable branches of
     * createNotificationChannel and the scan in getNotificationChannel match by prefix.
     */
    public static final String MAIN_SINGLE_NOTIFICATION_CHANNEL_ID = "mainSingleNotificationChannel";
    public static final String MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID = "mainMultipleNotificationChannel";
    public static final String MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID = "mainMultipleSilentNotificationChannel";
    public static final String MAIN_SILENT_NOTIFICATION_CHANNEL_ID = "mainSilentNotificationChannel";

    /**
     * Both single outputs start at id 1 with a range of one, so getNextNotificationId keeps
     * handing them id 1.
     */
    public static final int MAIN_SINGLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 1;
    public static final int MAIN_SILENT_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 1;
    /**
     * The multiple outputs use ids 100 to 199; both multiple channels share this range and the
     * cancel loop over it.
     */
    public static final int MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID = 100;
    public static final int MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS = 100;

    /**
     *  NotificationManager
     */
    private NotificationManager mNotificationManager;

    /**
     * A base NotificationOutput that has a channel with at most one notification.
     * 
     * It can be used for single notification output from policy.
     */
    protected class BaseSingleNotificationOutput extends BaseNotificationOutput {
        /**
         * Passes a range of one. With first id 1, MAX_ID is 2: a stored or default 1 gives next 2,
         * which wraps back to 1, so 1 is returned and stored again.
         */
        protected BaseSingleNotificationOutput(String channelId, int firstNotificationId, Uri soundUri) {
            super(channelId, 1, firstNotificationId, soundUri);
        }

        /**
         * Cancels the notification of the output.
         */
        @Override
        public void clear() {
            getNotificationManager().cancel(mFirstNotificationId);
        }
    }

    /**
     * A base NotificationOutput that has a channel with many notifications.
     *
     * It can be used for multiple notifications output from policy.
     */
    protected class BaseMultipleNotificationOutput extends BaseNotificationOutput {
        protected BaseMultipleNotificationOutput(String channelId, int maxNotifications,
                int firstNotificationId, Uri soundUri) {
            super(channelId, maxNotifications, firstNotificationId, soundUri);
        }

        /**
         * Cancels every notification id of the output.
         */
        @Override
        public void clear() {
            // Every id of the range is cancelled.
            for (int i = 0; i < mMaxNotifications; i++) {
                // For the multiple outputs this cancels ids 100 through 199, one call per id,
                // whether or not each was ever posted.
                getNotificationManager().cancel(mFirstNotificationId + i);
            }
        }
    }

    /**
     * A base NotificationOutput implementation.
     *
     * You should use one of the classes derived from this only.
     */
    public class BaseNotificationOutput implements NotificationOutput {

        /**
         * Channel id.
         */
        protected String mChannelId;

        /**
         * Maximum number of notifications that can get this channel.
         */
        protected int mMaxNotifications;

        /**
         * First notification id for the output.
         * Notifications get ids from mFirstNotificationId to mFirstNotificationId +
         * mMaxNotifications - 1
         */
        protected int mFirstNotificationId;

        /**
         * Notification Channel, only for Oreo or later.
         */
        protected NotificationChannel mNotificationChannel;

        /**
         * Constructor.
         * 
         * @param channelId
         *            channel id
         * @param maxNotifications
         *            maximum number of notifications that can be generated by this channel.
         * @param firstNotificationId
         *            First notification id for the output
         * @param soundUri
         *            Sound Uri
         */
        protected BaseNotificationOutput(String channelId, int maxNotifications,
                                         int firstNotificationId, final Uri soundUri) {

            mChannelId = channelId;
            mMaxNotifications = maxNotifications;
            mFirstNotificationId = firstNotificationId;

            // The channel is resolved eagerly, so constructing an output may create or delete
            // system channels. Below O no channel object exists and mChannelId is used as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationChannel = getNotificationChannel(channelId, soundUri);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#getCurrentNotificationsCount()
         */
        @Override
        public int getCurrentNotificationsCount() {
            return 0;
        }

        /**
         * Default implementation clears the first notification of the output.
         */
        @Override
        public void clear() {
            getNotificationManager().cancel(mFirstNotificationId);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#newNotification()
         */
        @Override
        public NotificationBuilder newNotification(Intent eventIntent, Map<String, String> data) {

            String mediaUrl = null;
            if (data != null){
                mediaUrl = data.get(BaseTextImageNotificationBuilder.IMAGE_MEDIA_URL_KEY);
            }

            // The image builder is chosen only when the map has a non-empty media-url entry; a
            // null map, a missing url or an empty url gives the text builder.
            if (mediaUrl != null && mediaUrl.length() > 0){
                return new BaseTextImageNotificationBuilder(BaseNotificationOutput.this, eventIntent);

            } else {
                return new BaseTextNotificationBuilder(BaseNotificationOutput.this, eventIntent);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#getChannelId()
         */
        @Override
        public String getChannelId() {
            // On O and later this is the resolved channel's own id, which may carry a _SOUND_
            // suffix from getCustomizedChannelId; otherwise it is the base id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mNotificationChannel != null) {
                    return NotificationChannelIdResolver.getId(mNotificationChannel);
                }
            }
            return mChannelId;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#getNextNotificationId()
         */
        @Override
        public int getNextNotificationId() {

            // Locks on this output instance, so two concurrent calls on the same output cannot
            // read the same counter value.
            synchronized (this) {
                final int MAX_ID = mFirstNotificationId + mMaxNotifications;
                SharedPreferences SP = App.get().getPreferences("BaseNotificationPolicyChannelNextNotificationId");
                // The counter is stored under the base channel id, not the customized one. With no
                // stored value the first call returns mFirstNotificationId.
                int current = SP.getInt(mChannelId, mFirstNotificationId);
                int next = current + 1;
                // Example with first id 100 and range 100: MAX_ID is 200. A stored 150 returns 150
                // and stores 151; a stored 199 returns 199 and stores 100.
                if (next >= MAX_ID) {
                    next = mFirstNotificationId;
                }
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the new value for the next call.
                SP.edit().putInt(mChannelId, next).apply();
                return current;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#getNotificationIconResource()
         */
        @Override
        public int getNotificationIconResource() {
            return getPolicy().getDefaultNotificationIconRes();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#getDefaultNotificationTitleForOutput()
         */
        @Override
        public String getDefaultNotificationTitleForOutput() {
            return BaseNotificationsPolicy.this.getDefaultNotificationTitle();
        }

        /*
         * (non-Javadoc)
         *
         * @see com.obnomex.p4p.policies.notifications.NotificationOutput#customizeSound(android.net.Uri)
         */
        @Override
        public void customizeSound(Uri soundUri) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-resolving with the new sound may delete channels of this family whose sound
                // differs and create a new one; below O the call changes nothing.
                mNotificationChannel = getNotificationChannel(mChannelId, soundUri);
            }
        }

        /**
         * @return the parent policy. It could be useful for Factories.
         */
        public BaseNotificationsPolicy getPolicy() {
            return BaseNotificationsPolicy.this;
        }


    }

    /**
     * Constructor.
     */
    public BaseNotificationsPolicy() {
    }

    /**
     * Example: base id mainSingleNotificationChannel with a sound uri whose last path segment is
     * ding gives mainSingleNotificationChannel_SOUND_ding. A null sound, the default notification
     * sound, or a uri without a non-empty last segment keeps the base id, and a null base id
     * returns null.
     */
    protected String getCustomizedChannelId(String channelId, Uri soundUri){
        if (channelId == null) {
            return null;
        }

        Uri defaultSoundUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION);

        if(soundUri == null || soundUri.equals(defaultSoundUri)) {
            return channelId;
        }

        List<String> pathSegments =soundUri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            String tmp = pathSegments.get(pathSegments.size() - 1);
            if(tmp != null && tmp.length() > 0){
                return channelId + "_SOUND_" + tmp;
            }
        }

        return channelId;
    }


    /**
     * Creates the NotificationChannel.
     *
     * @param channelId
     *            The channelId
     * @param soundUri 
     *            The soundUri to customize the sound of the notification
     * @return Notification channel
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel createNotificationChannel(String channelId, final Uri soundUri) {

        // Matched by prefix, so customized ids from getCustomizedChannelId take this branch too,
        // and the channel is created under that customized id.
        if (channelId.startsWith(MAIN_SINGLE_NOTIFICATION_CHANNEL_ID)) {
            final String channelName = App.get().getString(R.string.mainSingleNotificationChannelName);
            final String channelDescription = App.get().getString(R.string.mainSingleNotificationChannelDescription);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);
            NotificationChannelBadgeSetter.setShowBadge(notificationChannel, true);
            NotificationChannelLightSetter.setShowLights(notificationChannel, true);

            // A sound is set only when it differs from the default notification sound; otherwise
            // the channel keeps the platform default.
            if (soundUri != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(soundUri)) {
                NotificationChannelSoundSetter.setSound(notificationChannel, soundUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            }
            // The platform does not change the sound of a channel that already exists, so a
            // different sound needs a different channel id, which getCustomizedChannelId supplies.
            getNotificationManager().createNotificationChannel(notificationChannel);

            return notificationChannel;

        } else if (channelId.startsWith(MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID)) {

            final String channelName = App.get()
                    .getString(R.string.mainMultipleNotificationChannelName);
            final String channelDescription = App.get()
                    .getString(R.string.mainMultipleNotificationChannelDescription);
            // Default importance, whereas the single channel uses high importance.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            NotificationChannelBadgeSetter.setShowBadge(notificationChannel, true);
            NotificationChannelLightSetter.setShowLights(notificationChannel, true);
            if (soundUri != null && !RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(soundUri)) {
                NotificationChannelSoundSetter.setSound(notificationChannel, soundUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            }


            getNotificationManager().createNotificationChannel(notificationChannel);

            return notificationChannel;

        } else if (channelId.equals(MAIN_SILENT_NOTIFICATION_CHANNEL_ID)) {

            final String channelName = App.get()
                    .getString(R.string.mainSilentNotificationChannelName);
            final String channelDescription = App.get()
                    .getString(R.string.mainSilentNotificationChannelDescription);
            // The silent branches compare the exact id and create the channel under the constant;
            // the silent outputs built in createNotificationOutput pass a null sound, so their id
            // never gets a suffix.
            NotificationChannel notificationChannel = new NotificationChannel(
                    MAIN_SILENT_NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(channelDescription);
            NotificationChannelBadgeSetter.setShowBadge(notificationChannel, true);
            NotificationChannelLightSetter.setShowLights(notificationChannel, false);
            // Passing null for both the sound and the audio attributes makes the channel silent.
            NotificationChannelSoundSetter.setSound(notificationChannel, null, null);

            getNotificationManager().createNotificationChannel(notificationChannel);

            return notificationChannel;

        } else if (channelId.equals(MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID)) {

            final String channelName = App.get()
                    .getString(R.string.mainMultipleSilentNotificationChannelName);
            final String channelDescription = App.get()
                    .getString(R.string.mainMultipleSilentNotificationChannelDescription);
            NotificationChannel notificationChannel = new NotificationChannel(
                    MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(channelDescription);
            NotificationChannelBadgeSetter.setShowBadge(notificationChannel, true);
            NotificationChannelLightSetter.setShowLights(notificationChannel, false);
            NotificationChannelSoundSetter.setSound(notificationChannel, null, null);
            getNotificationManager().createNotificationChannel(notificationChannel);

            return notificationChannel;

        } else {
            // Any other id reuses the system's miscellaneous channel if it exists. Otherwise a
            // default-importance channel with badge and lights is built here and returned.
            NotificationChannel fallbackChannel = getNotificationManager().getNotificationChannel("miscellaneous");
            if (fallbackChannel == null) {
                final String channelName = App.get().getString(R.string.default_notification_channel_name);
                final String channelDescription = App.get()
                        .getString(R.string.default_notification_channel_name);

                fallbackChannel = new NotificationChannel(BaseNotificationsPolicy.MAIN_SINGLE_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                fallbackChannel.setDescription(channelDescription);
                NotificationChannelBadgeSetter.setShowBadge(fallbackChannel, true);
                NotificationChannelLightSetter.setShowLights(fallbackChannel, true);
                getNotificationManager().createNotificationChannel(fallbackChannel);
            }
            return fallbackChannel;
        }
    }

    /**
     * Creates the notification output for ids starting with NO_MAIN_SINGLE, NO_MAIN_SILENT,
     * NO_MAIN_MULTIPLE_SILENT or NO_MAIN_MULTIPLE.
     *
     * All other outputs get an output that does nothing.
     *
     * */
    @Override
    protected NotificationOutput createNotificationOutput(String outputId, Uri soundUri) {

        // A null id gives null rather than the no-op output.
        if (outputId == null) {
            return null;
        }

        // These are prefix tests, so an id such as NO_MAIN_SINGLE_x selects the same output. The
        // silent single and silent multiple outputs ignore the given sound uri.
        if (outputId.startsWith("NO_MAIN_SINGLE")) {

            return new BaseSingleNotificationOutput(
                    MAIN_SINGLE_NOTIFICATION_CHANNEL_ID,
                    MAIN_SINGLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
                    soundUri);

        } else if (outputId.startsWith("NO_MAIN_SILENT")) {

            return new BaseSingleNotificationOutput(
                    MAIN_SILENT_NOTIFICATION_CHANNEL_ID,
                    MAIN_SILENT_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
                    null);

        } else if (outputId.startsWith("NO_MAIN_MULTIPLE_SILENT")) {

            // checked before NO_MAIN_MULTIPLE, which is its prefix
            return new BaseMultipleNotificationOutput(
                    MAIN_MULTIPLE_SILENT_NOTIFICATION_CHANNEL_ID,
                    MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS,
                    MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
                    null);

        } else if (outputId.startsWith("NO_MAIN_MULTIPLE")) {

            return new BaseMultipleNotificationOutput(
                    MAIN_MULTIPLE_NOTIFICATION_CHANNEL_ID,
                    MAIN_MULTIPLE_NOTIFICATION_MAX_NOTIFICATIONS,
                    MAIN_MULTIPLE_NOTIFICATION_CHANNEL_FIRST_NOTIFICATION_ID,
                    soundUri);

        } else {

            // The no-op output: its builder's buildAndNotify posts nothing and returns false,
            // clear and customizeSound do nothing, and every query returns 0 or null.
            return new NotificationOutput() {

                @Override
                public NotificationBuilder newNotification(Intent eventIntent,
                        Map<String, String> data) {

                    // Implements a "do nothing" NotificationBuilder
                    return new NotificationBuilder(this, eventIntent) {

                        @Override
                        public boolean buildAndNotify() {
                            // Do nothing.
                            return false;
                        }

                    };
                }

                @Override
                public String getChannelId() {
                    return null;
                }

                @Override
                public int getCurrentNotificationsCount() {
                    return 0;
                }

                @Override
                public void clear() {
                }

                @Override
                public int getNextNotificationId() {
                    return 0;
                }

                @Override
                public int getNotificationIconResource() {
                    return 0;
                }

                @Override
                public String getDefaultNotificationTitleForOutput() {
                    return null;
                }

                @Override
                public void customizeSound(Uri soundUri) {
                }
            };
        }
    }

    /**
     * Subclasses supply the icon and title that outputs return from getNotificationIconResource
     * and getDefaultNotificationTitleForOutput.
     */
    public abstract int getDefaultNotificationIconRes();
    public abstract String getDefaultNotificationTitle();

    /**
     * Fetched on first use and cached. The method is unsynchronized, so concurrent first calls may
     * each fetch the service before one of them is kept.
     */
    protected NotificationManager getNotificationManager(){
        if(mNotificationManager == null){
            mNotificationManager  = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Without a sound this reuses the channel with exactly the given id. With a sound it scans
     * every channel whose id starts with the base id; the unsuffixed channel is part of that
     * family too. If nothing was kept, a new channel is created under the customized id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected final NotificationChannel getNotificationChannel(String channelId, final Uri soundUri) {
        if (channelId == null) {
            return null;
        }

        NotificationChannel channel = null;

        if(soundUri == null) {
            channel = getNotificationManager().getNotificationChannel(channelId);

        } else {
            // Walks a copy of the list, so deleting channels inside the loop does not disturb the
            // iteration.
            List<NotificationChannel> channels = new ArrayList<>(NotificationChannelLister.getChannels(getNotificationManager()));
            for (NotificationChannel notificationChannel : channels) {
                if (NotificationChannelIdResolver.getId(notificationChannel).startsWith(channelId)) {
                    // keep the channel with the same sound, delete the others of this family
                    if (NotificationChannelSoundGetter.getSound(notificationChannel) != null &&
                            NotificationChannelSoundGetter.getSound(notificationChannel).equals(soundUri)) {
                        channel = notificationChannel;
                    } else {
                        NotificationChannelDeleter.deleteChannel(getNotificationManager(), NotificationChannelIdResolver.getId(notificationChannel));
                    }
                }
            }
        }

        // Example: changing the sound from ding to chime deletes
        // mainSingleNotificationChannel_SOUND_ding in the loop, then creates
        // mainSingleNotificationChannel_SOUND_chime here.
        if (channel == null) {
            channelId = getCustomizedChannelId(channelId, soundUri);
            channel = createNotificationChannel(channelId, soundUri);
        }

        return channel;
    }

    @Override
    protected boolean onNotificationClick(NotificationInfo notificationInfo) {
        // Returns false for every click; subclasses can override it to handle clicks.
        return false;
    }
}
