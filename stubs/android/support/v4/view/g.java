// Stands in for the Android support library's menu item helper (MenuItemCompat, shipped under the
// obfuscated name g), which Maven Central does not serve.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    // Collapses the item's action view, which stops the refresh progress.
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    // Expands the item's action view, which shows the refresh progress.
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
