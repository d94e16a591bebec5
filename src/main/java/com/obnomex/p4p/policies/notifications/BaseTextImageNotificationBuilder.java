/*
 * Posts a text notification that can carry an image: when its data holds a non-empty media-url,
 * the image is first loaded through the app's images policy and shown as both a big picture and
 * the large icon. The notification id is drawn from the output before the builder is made. The
 * notification is then posted from the loading callbacks, with the bitmap on success or as plain
 * text on failure. Without a url it is posted at once.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;

import java.util.Map;

/**
 * Text NotificationBuilder with an optional big picture.
 *
 * <p>
 * This has the following data keys:<br>
 * media-url: URL of the image shown in the notification.<br>
 *
 */
public class BaseTextImageNotificationBuilder extends BaseTextNotificationBuilder {

    /**
     * The same key that BaseNotificationOutput.newNotification checks when it chooses this
     * builder.
     */
    public static final String IMAGE_MEDIA_URL_KEY = "media-url";

    /**
     * @param notificationOutput
     *            NotificationOutput
     * @param eventIntent
     *            Intent for PendingIntent.getActivity
     */

    public BaseTextImageNotificationBuilder(final BaseNotificationsPolicy.BaseNotificationOutput notificationOutput, final Intent eventIntent) {
        super(notificationOutput, eventIntent);
    }

    @Override
    public boolean buildAndNotify() {

        // Drawn up front, so the immediate path and both deferred callbacks post under the same
        // id.
        final int notificationId = mNotificationOutput.getNextNotificationId();

        final NotificationCompat.Builder builder = createNotificationBuilder(notificationId);

        String mediaUrl = null;
        if (mData != null){
            mediaUrl = mData.get(IMAGE_MEDIA_URL_KEY);
        }

        if (mediaUrl != null && mediaUrl.length() > 0){
            final String capturedUrl = mediaUrl;
            App.get().getImagesPolicy().loadBitmap(mediaUrl, mediaUrl, new BitmapLoadingListener() {
                @Override
                public boolean bitmapLoaded(String key, Bitmap bitmap) {
                    // Passing null to bigLargeIcon hides the large icon while the big picture is
                    // expanded, so the image is not shown twice.
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
                    builder.setLargeIcon(bitmap);

                    showNotification(builder, notificationId);

                    return true;
                }

                @Override
                public boolean bitmapLoadFailed(String key) {
                    showNotification(builder, notificationId);

                    return false;
                }

                @Override
                public Object getTag(String key) {
                    // The tag slot answers only for this notification's url, compared ignoring
                    // case, and its value lives in the builder's mTag.
                    if (key != null && key.equalsIgnoreCase(capturedUrl)){
                        return mTag;
                    }
                    return null;
                }

                @Override
                public void setTag(String key, Object tag) {
                    if (key != null && key.equalsIgnoreCase(capturedUrl)){
                        mTag = tag;
                    }
                }
            });
        } else {
            showNotification(builder, notificationId);
        }

        return false;
    }
}
