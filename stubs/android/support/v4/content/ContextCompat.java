// Stands in for the Android support library's ContextCompat, which Maven Central does not serve
// (its support-v4:r7 has no such class). Only the members the app calls.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support library, there is no startService fallback below API 26.
        context.startForegroundService(intent);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
