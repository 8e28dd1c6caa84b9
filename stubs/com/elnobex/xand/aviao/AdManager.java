// Stands in for the ad service, which Maven Central does not serve: it loads no ad, so the ad
// layout stays empty.
package com.elnobex.xand.aviao;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
