/*
 * Stand-in for j$.util.DesugarTimeZone, the helper that Android's core-library desugaring (D8/L8) rewrites
 * TimeZone.getTimeZone calls to. It exists only in a desugared APK, so on the JVM this class delegates to
 * java.util.TimeZone.
 */
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
