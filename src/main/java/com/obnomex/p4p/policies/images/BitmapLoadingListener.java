/*
 * Callback side of ImagesPolicy.loadBitmap, through which one listener can serve several keys,
 * each with its own result and its own stored tag.
 */
package com.obnomex.p4p.policies.images;

import android.graphics.Bitmap;

/**
 * Receives the result of {@link ImagesPolicy#loadBitmap(String, Object, BitmapLoadingListener)} and keeps the
 * image loader's request per key (getTag/setTag), as a view does for loads into it.
 */
public interface BitmapLoadingListener {

    /**
     * @param key    the key (URL) of the load
     * @param bitmap the loaded bitmap, or null when an earlier result was cleared and must not be used any more
     * @return true if the bitmap was consumed
     */
    boolean bitmapLoaded(String key, Bitmap bitmap);

    /**
     * Counterpart of bitmapLoaded for a key whose load failed.
     */
    boolean bitmapLoadFailed(String key);

    /**
     * @return the object stored with {@link #setTag(String, Object)} for the key, or null
     */
    Object getTag(String key);

    /**
     * Stores the object that getTag later returns for the same key.
     */
    void setTag(String key, Object tag);
}
