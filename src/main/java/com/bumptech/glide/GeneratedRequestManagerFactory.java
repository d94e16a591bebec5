/*
 * Supplies Glide with a factory whose request managers are GlideRequests. Each one is built from
 * the Glide instance, lifecycle, tree node and context that Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.obnomex.p4p.policies.images.glide.GlideRequests;

/*
 * Stands in for the factory Glide's annotation processor (com.github.bumptech.glide:compiler) generates, so that
 * Glide.with(...) hands out GlideRequests; the build runs no annotation processor.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  @NonNull
  public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    // All four arguments are passed on unchanged, so the returned manager follows the lifecycle
    // Glide gave it.
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
