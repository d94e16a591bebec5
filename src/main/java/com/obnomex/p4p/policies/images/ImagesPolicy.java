/*
 * Abstract image loading contract: callers give a source, a version key and a target (a view or a
 * BitmapLoadingListener), and each subclass decides how loading and caching work.
 */
package com.obnomex.p4p.policies.images;

import android.app.Activity;
import android.widget.ImageView;

import java.io.File;

/**
 * Loads images (covers, adverts, thumbs, notification pictures) from URLs and files.
 *
 * <p>
 * The version key is part of the cache key: a new version key loads the image again.
 * URLs starting with "pdf://" are rendered from a PDF and not cached on disk.
 */
public abstract class ImagesPolicy {

    /**
     * Loads a local file rather than a URL, so it takes no version key.
     */
    public abstract void fromFile(Activity pActy, File pFile, ImageView pIntoView);

    public abstract void loadBitmap(String pKey, Object pVersionKey, BitmapLoadingListener pListener);

    public abstract void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView);

    public abstract void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView, int pPlaceholder);

    public abstract void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView, int pPlaceholder, ImageLoadingListener pListener);

    /**
     * The only view load that takes no Activity.
     */
    public abstract void loadImage(String pUrl, Object pVersionKey, ImageView pIntoView);
}
