package com.obnomex.p4p.policies.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Receives the result of a load into an ImageView.
 */
public interface ImageLoadingListener {

    /**
     * @return true if the listener handled the drawable itself
     */
    boolean imageLoaded(Drawable drawable, ImageView view);

    /**
     * @return true if the listener handled the failure itself (no error drawable is shown then)
     */
    boolean imageLoadFailed(ImageView view);
}
