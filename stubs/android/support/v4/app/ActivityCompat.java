// Stands in for the Android support library's ActivityCompat, which Maven Central does not serve
// in a version with these members (r7's class of this name lacks them and is replaced here).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Unlike the support library, there is no API level check.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
