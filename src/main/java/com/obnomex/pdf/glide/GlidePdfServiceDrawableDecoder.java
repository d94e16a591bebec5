/*
 * Declares a decoder from service bitmap streams to Drawables that accepts every stream in
 * handles, while decode throws an IOException on each call, so Glide reports a failure whenever a
 * request takes this decode path.
 */
package com.obnomex.pdf.glide;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

public class GlidePdfServiceDrawableDecoder implements ResourceDecoder<PdfServiceBitmapInputStream, Drawable> {
    public static final String  TAG                         = "P4PLib2";

    @Nullable
    @Override
    public  Resource<Drawable> decode(@NonNull PdfServiceBitmapInputStream pdfServiceBitmapInputStream, int w, int h, @NonNull Options options) throws IOException {
        throw new IOException("Not implemented yet");
    }

    @Override
    public boolean handles(@NonNull PdfServiceBitmapInputStream pdfServiceBitmapInputStream, @NonNull Options options) {
        return true;
    }
}
