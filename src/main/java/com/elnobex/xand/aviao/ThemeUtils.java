package com.elnobex.xand.aviao;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {

    // The resource an attribute of the context's theme points to, or 0 if it points to none.
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, references are followed, so resourceId is that of the resource at the end of
        // the chain.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    // A theme holding only the given style, so its attributes are the style's own.
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    // The theme's primary text colour, black when it has none.
    public static int getIconColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    // The theme's secondary text colour, or the primary colour when it has none.
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    // The colour an attribute of the context's theme holds, 0 when it holds none.
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // defaultColor comes back when the theme does not hold the attribute.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        // TypedArrays are pooled, so each one is recycled once read and never used afterwards.
        values.recycle();
        return color;
    }
}
