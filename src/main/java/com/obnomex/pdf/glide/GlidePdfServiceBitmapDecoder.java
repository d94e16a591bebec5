/*
 * Decodes a PDF service stream into a Glide Bitmap resource. Pixels come from the stream's cache
 * file when it has one, otherwise they are read into a bitmap taken from the pool at the stream's
 * size and config. Unless the result already matches the target size, the Glide transform for the
 * requested downsample strategy scales it.
 */
package com.obnomex.pdf.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

public class GlidePdfServiceBitmapDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Bitmap> {
    public static final String TAG = "P4PLib2";
    protected BitmapPool mBitmapPool;
    protected FitCenter mFitCenterTransform = new FitCenter();
    protected CenterInside mCenterInsideTransform = new CenterInside();
    protected CenterCrop mCenterCropTransform = new CenterCrop();

    public GlidePdfServiceBitmapDecoder(BitmapPool bitmapPool){
        mBitmapPool=bitmapPool;
    }

    @Nullable
    @Override
    public Resource<Bitmap> decode(@NonNull PdfServiceBitmapInputStream inputStream, int w, int h, @NonNull Options options) throws IOException {
        // May be null when no strategy was set; that case falls through to the untransformed
        // result.
        final DownsampleStrategy dss = options.get(DownsampleStrategy.OPTION);
        final Bitmap output;
        if(inputStream.getBitmapCacheFile() != null){
            final String path = inputStream.getBitmapCacheFile().getAbsolutePath();
            output = BitmapFactory.decodeFile(path);
        }else {
            // getDirty may return a bitmap with leftover pixels, so this path relies on readBitmap
            // writing the whole image.
            output = mBitmapPool.getDirty(inputStream.getBitmapWidth(), inputStream.getBitmapHeight(), inputStream.getBitmapConfig());
            inputStream.readBitmap(output);
        }
        // Tying the resource to the pool returns the bitmap to it when Glide releases the
        // resource.
        final Resource<Bitmap> converted =  BitmapResource.obtain(output, mBitmapPool);
        // An exact match skips transforming, e.g. an 800x600 render for an 800x600 target is
        // returned as is.
        if(output.getWidth() == w && output.getHeight() == h){
            return converted;
        }
        if(dss == DownsampleStrategy.FIT_CENTER){
            return mFitCenterTransform.transform(App.get(), converted, w, h);
        }else if(dss == DownsampleStrategy.CENTER_INSIDE){
            return mCenterInsideTransform.transform(App.get(), converted, w, h);
        }else if(dss == DownsampleStrategy.CENTER_OUTSIDE){
            return mCenterCropTransform.transform(App.get(), converted, w, h);
        }else{
            // Any other strategy, or none, returns the bitmap at its decoded size.
            return converted;
        }
    }

    @Override
    public boolean handles(@NonNull PdfServiceBitmapInputStream pdfServiceBitmapInputStream, @NonNull Options options) {
        return true;
    }


}
