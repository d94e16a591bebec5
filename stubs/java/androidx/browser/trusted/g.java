/*
 * Stand-in for androidx.browser.trusted.g, a class name given by R8 when the app was shrunk (the browser
 * library's NotificationChannel helper for API 26+); no published androidx.browser AAR has it. It makes a
 * NotificationChannel with the platform API.
 */
package androidx.browser.trusted;

import android.app.NotificationChannel;

import androidx.annotation.RequiresApi;

@RequiresApi(26)
public final class g {
    private g() {
    }

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
