package com.obnomex.p4p.policies.images.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;
import com.obnomex.p4p.policies.images.ImageLoadingListener;
import com.obnomex.p4p.policies.images.ImagesPolicy;

import java.io.File;

public class GlideBasedImagesPolicy extends ImagesPolicy {

    private static final String TAG = "ImageManager";

    {
        // Runs on every construction and makes Glide keep its request on views under this resource
        // id instead of the plain view tag, which leaves setTag free for other code.
        ViewTarget.setTagId(com.obnomex.p4plib.R.id.glide_tag);
    }

    @Override
    public void fromFile(Activity pActy, File pFile, ImageView pIntoView) {
        // Does nothing when the activity or file is null; pIntoView is not checked.
        if (pActy != null && pFile != null) {
            GlideApp.with(pActy).load(pFile).into(pIntoView);
        }
    }

    @Override
    public void loadBitmap(final String pKey, Object pVersionKey, final BitmapLoadingListener pListener) {

        DiskCacheStrategy strategy = (pKey.startsWith("pdf://")) ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

        Target t = new Target() {

            public void deliverBitmap(Bitmap pBmp, Transition transition) {
                pListener.bitmapLoaded(pKey, pBmp);
            }

            @Override
            public void getSize(SizeReadyCallback pCB) {
                // Requests the bitmap at its original size, with no scaling to fit a view.
                pCB.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onLoadCleared(Drawable pPlaceholderDrawable) {
                // A cleared load is reported through bitmapLoaded with a null bitmap, so listeners
                // must accept null.
                pListener.bitmapLoaded(pKey, null);
            }

            @Override
            public void onLoadFailed(Drawable pPlaceholderDrawable) {
                pListener.bitmapLoadFailed(pKey);
            }

            @Override
            public void onLoadStarted(Drawable pPlaceholderDrawable) {
            }

            @Override
            public void onResourceReady(Object pResource, Transition pTransition) {
                // The request is built with asBitmap, so the resource here is a Bitmap.
                Bitmap b = (Bitmap) pResource;
                deliverBitmap(b, pTransition);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void removeCallback(SizeReadyCallback pCb) {
            }

            // Glide tracks the in-flight request through these two methods. This Target has no
            // fields, so the request is held by the listener under pKey.
            @Override
            public com.bumptech.glide.request.Request getRequest() {
                return (com.bumptech.glide.request.Request) pListener.getTag(pKey);
            }

            @Override
            public void setRequest(com.bumptech.glide.request.Request pRequest) {
                pListener.setTag(pKey, pRequest);
            }
        };

        // Uses the application context, so the load is not bound to any activity's lifecycle and
        // is not cancelled when one stops.
        GlideApp.with(App.get())
                .asBitmap()
                .load(pKey)
                .signature(new ObjectKey(pVersionKey))
                .diskCacheStrategy(strategy)
                .into(t);
    }

    @Override
    public void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView) {
        if (pActy != null && pUrl != null) {

            DiskCacheStrategy strategy = (pUrl.startsWith("pdf://")) ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

            GlideApp
                    .with(pActy)
                    .load(pUrl)
                    .signature(new ObjectKey(pVersionKey))
                    .diskCacheStrategy(strategy)
                    .into(pIntoView);

        }
    }

    @Override
    public void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView, int pPlaceholder) {
        if (pActy != null && pUrl != null) {
            // The placeholder also serves as the error image, so a failed load leaves it showing.
            DiskCacheStrategy strategy = (pUrl.startsWith("pdf://")) ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

            GlideApp
                    .with(pActy)
                    .load(pUrl)
                    .signature(new ObjectKey(pVersionKey))
                    .diskCacheStrategy(strategy)
                    .placeholder(pPlaceholder)
                    .error(pPlaceholder)
                    .into(pIntoView);
        }
    }

    @Override
    public void loadImage(Activity pActy, String pUrl, Object pVersionKey, ImageView pIntoView, int pPlaceholder, ImageLoadingListener pListener) {

        if (pActy != null && pUrl != null) {

            DiskCacheStrategy strategy = (pUrl.startsWith("pdf://")) ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

            RequestListener listener = new RequestListener() {

                // The drawable is set on the view here, before the listener is asked, because a
                // true return tells Glide the resource was handled and Glide then does not set it.
                // With no listener, false lets Glide display the image as usual.
                public boolean handleResource(Drawable pResource, Object pModel, Target pTarget, DataSource pDataSource, boolean pIsFirstResource) {
                    if (pListener != null) {
                        pIntoView.setImageDrawable(pResource);
                        return pListener.imageLoaded(pResource, pIntoView);
                    }
                    else {
                        return false;
                    }
                }

                @Override
                public boolean onLoadFailed(GlideException pE, Object pModel, Target pTarget, boolean pIsFirstResource) {
                    if (pListener != null) {
                        // A false result lets Glide show the error drawable, here pPlaceholder;
                        // true stops Glide from showing it.
                        return pListener.imageLoadFailed(pIntoView);
                    }
                    else {
                        return false;
                    }
                }

                @Override
                public boolean onResourceReady(Object pResource, Object pModel, Target pTarget, DataSource pDataSource, boolean pIsFirstResource) {
                    // No asBitmap was chosen for this request, so the resource arrives as a
                    // Drawable.
                    return handleResource((Drawable) pResource, pModel, pTarget, pDataSource, pIsFirstResource);
                }
            };

            GlideApp
                    .with(pActy)
                    .load(pUrl)
                    .signature(new ObjectKey(pVersionKey))
                    .diskCacheStrategy(strategy)
                    .placeholder(pPlaceholder)
                    .error(pPlaceholder)
                    .listener(listener)
                    .into(pIntoView);
        }
    }

    @Override
    public void loadImage(String pUrl, Object pVersionKey, ImageView pIntoView) {
        // Checks the view instead of an activity, because the Glide context comes from pIntoView.
        if (pIntoView != null && pUrl != null) {
            DiskCacheStrategy strategy = (pUrl.startsWith("pdf://")) ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

            GlideApp
                    .with(pIntoView.getContext())
                    .load(pUrl)
                    .signature(new ObjectKey(pVersionKey))
                    .diskCacheStrategy(strategy)
                    .into(pIntoView);

        }
    }

}
