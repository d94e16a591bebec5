/*
 * Holds static build-type switches only. The private constructor prevents instances, and
 * addNetworkInterceptor leaves the given OkHttp builder exactly as it was.
 */
package com.obnomex;

import okhttp3.OkHttpClient;

/**
 * Settings that differ by build type. This is the release variant: it adds no network debugging.
 */
public final class BuildTypeSettings {

    private BuildTypeSettings() {
    }

    /**
     * Hook for a debug build to add a network interceptor (e.g. for inspecting traffic); does
     * nothing in a release build.
     */
    public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
    }
}
