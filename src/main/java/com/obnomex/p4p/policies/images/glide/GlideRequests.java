package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extension of {@link RequestManager} that returns {@link GlideRequest} builders.
 */
public class GlideRequests extends RequestManager {
  /**
   * Hands all four collaborators straight to RequestManager. This subclass keeps no state of its
   * own, so the overrides below only narrow return types or wrap options.
   */
  public GlideRequests(
      @NonNull Glide glide,
      @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
    // The cast holds because the superclass returns this same instance for chaining, so callers
    // keep the GlideRequests type without casting.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @NonNull
  @Override
  public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Locks this manager's monitor around the change to default options. Java monitors are
    // reentrant, so a synchronized superclass method on the same instance cannot deadlock here.
    synchronized(this) {
      return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }
  }

  @NonNull
  @CheckResult
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      @NonNull Class<ResourceType> resourceClass) {
    // Every typed builder in this class comes from here as a fresh GlideRequest bound to this
    // manager. The casts in the as* and load* methods depend on this override staying in place.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for loading a {@link Bitmap}.
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // This cast is valid only while the superclass builds through as(Class) above. A plain
    // RequestBuilder would fail here with ClassCastException.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for loading a {@link GifDrawable}.
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for loading a {@link Drawable}.
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for loading a {@link File}.
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for downloading the given model to a {@link File}.
   *
   * @see RequestManager#download(Object)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @return A new request builder for downloading to a {@link File}.
   *
   * @see RequestManager#downloadOnly()
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param bitmap The bitmap to use as the arguments
   * @see RequestManager#load(Bitmap)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // The same cast rule as asBitmap applies: the superclass result must come from as(Class).
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param drawable The drawable to use as the arguments
   * @see RequestManager#load(Drawable)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param uri The uri to use as the arguments
   * @see RequestManager#load(Uri)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param file The file to use as the arguments
   * @see RequestManager#load(File)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param resourceId The resource id to use as the arguments
   * @see RequestManager#load(Integer)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param model The model representing the resource (the url or target of the request)
   * @see RequestManager#load(Object)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param string The string to use as the arguments
   * @see RequestManager#load(String)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param url       The url to use as the arguments
   * @see RequestManager#load(URL)
   */
  @Override
  @CheckResult
  @Deprecated
  public GlideRequest<Drawable> load(@Nullable URL url) {
    // Unlike the other load variants, this one and its Object-returning twin below are deprecated
    // and carry no @NonNull.
    return (GlideRequest<Drawable>) super.load(url);
  }


  /**
   * Provides a more convenient way to set requests and other {@link com.bumptech.glide.request.BaseRequestOptions} using a
   * single fluent interface.
   *
   * @param model The bytes to use as the arguments
   * @see RequestManager#load(byte[])
   */
  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }


  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // Keeps the stored options a GlideOptions. An instance already of that type is stored as is;
    // any other RequestOptions is applied onto a new GlideOptions first.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }

  @NonNull
  @Override
  public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // This uses the same monitor as applyDefaultRequestOptions, so replacing and merging defaults
    // never interleave on one manager.
    synchronized(this) {
      return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }
  }
}
