package com.elnobex.xand.aviao;

import android.content.Context;

public class ActivityTitles {

    // The "<class>_activity_title" string of the activity at index in activity_000_classes.
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A missing "<class>_activity_title" string gives id 0, and getString then throws
        // Resources.NotFoundException.
        int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return context.getString(titleId);
    }
}
