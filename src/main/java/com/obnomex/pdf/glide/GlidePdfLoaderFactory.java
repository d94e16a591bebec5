/*
 * Glide factory that builds a new GlidePdfLoader for each request to build, which also re-reads
 * the shared thumbnail width; teardown has nothing to release.
 */
package com.obnomex.pdf.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

public class GlidePdfLoaderFactory implements ModelLoaderFactory<String, PdfServiceBitmapInputStream> {

    @NonNull
    @Override
    public ModelLoader<String, PdfServiceBitmapInputStream> build(@NonNull MultiModelLoaderFactory multiModelLoaderFactory) {
        return new GlidePdfLoader();
    }

    @Override
    public void teardown() {

    }
}
