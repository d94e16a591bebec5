/*
 * Adapts GlideModuleP4PLib to the GeneratedAppGlideModule hooks Glide calls at startup. Options,
 * component registration and the manifest-parsing flag are passed straight to that module, no
 * module is excluded, and request managers come from GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obnomex.p4p.policies.images.glide.GlideModuleP4PLib;

import java.util.Collections;
import java.util.Set;

/*
 * Stands in for the class Glide's annotation processor (com.github.bumptech.glide:compiler) generates for the
 * @GlideModule GlideModuleP4PLib; the build runs no annotation processor. Glide looks it up by this name.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final GlideModuleP4PLib appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new GlideModuleP4PLib();
    // The line only appears when the "Glide" tag is loggable at DEBUG.
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.obnomex.p4p.policies.images.glide.GlideModuleP4PLib");
    }
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set excludes no module from Glide's setup.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // A new factory per call; the factory holds no state, so every instance behaves the same.
    return new GeneratedRequestManagerFactory();
  }
}
