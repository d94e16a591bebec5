/*
 * Keeps the folder and cache names of a debuggable build apart from release names by adding a
 * suffix when the running app is debuggable.
 */
package com.obnomex.p4p.core;

import android.content.pm.ApplicationInfo;

/**
 * Library helpers that depend on the build type.
 */
public final class C {

    public static final String DEBUG_SUFFIX = "-debug";

    private C() {
    }

    /**
     * Name of a folder or cache for the running build. A release build uses the name as is; a
     * debuggable build appends DEBUG_SUFFIX, so its data stays apart from release data.
     */
    public static String buildTypeAwareName(String name) {
        // Example: issues becomes issues-debug in a debuggable build.
        return isDebuggableBuild() ? name + DEBUG_SUFFIX : name;
    }

    private static boolean isDebuggableBuild() {
        App app = App.get();
        // Before App exists the build counts as release, so names get no suffix.
        if (app == null) return false;
        ApplicationInfo info = app.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
