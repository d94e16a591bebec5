/*
 * Configures the app-wide Glide instance. It sets a size-capped disk cache whose location follows
 * the storage policy and a larger memory budget. It also adds a PDF path: String models are first
 * offered to a loader that yields PdfServiceBitmapInputStream, and a decoder turns those streams
 * into Bitmaps.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.C;
import com.obnomex.pdf.glide.GlidePdfLoaderFactory;
import com.obnomex.pdf.glide.GlidePdfServiceBitmapDecoder;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * P4PLib:
 *  - Disk cache (max. 100 MB), internal or external depending on the storage policy
 *  - Erweitern um GlidePdfServiceBitmapDecoder
 */
@GlideModule
public class GlideModuleP4PLib extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // set the disk cache factory
        if (App.get().getStoragePolicy().useInternalStorage()) {
            // 104857600 bytes is 100 × 1024 × 1024, the 100 MB cap; the directory name goes
            // through C.buildTypeAwareName in both branches.
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, C.buildTypeAwareName("gthumbs"), 104857600L));
        }
        else {
            builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, C.buildTypeAwareName("gthumbs"), 104857600L));
        }

        // Glide sizes its memory cache and bitmap pool from 0.7 of the app's memory class.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).setMaxSizeMultiplier(0.7f).build();
        builder.setMemorySizeCalculator(calculator);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        GlidePdfLoaderFactory f = new GlidePdfLoaderFactory();

        // prepend puts this loader ahead of Glide's built-in String loaders, so Glide tries it
        // first for every String model.
        registry
                .prepend(String.class, PdfServiceBitmapInputStream.class, f);

        GlidePdfServiceBitmapDecoder decoder = new GlidePdfServiceBitmapDecoder(glide.getBitmapPool());

        // Decoding through Glide's bitmap pool lets bitmaps be reused across loads.
        registry.prepend(PdfServiceBitmapInputStream.class, Bitmap.class, decoder);

    }
}
