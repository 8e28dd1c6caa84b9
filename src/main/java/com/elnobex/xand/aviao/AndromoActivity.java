package com.elnobex.xand.aviao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content view through the subclass's setContentView(),
 * reports the toolbar colours once the subclass has built its views, and loads ads after resume.
 */
public abstract class AndromoActivity extends FragmentActivity {
    /**
     * Bound to the main looper, so the ad loader always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside the subclass's super.onCreate call, so the layout is in place before
        // the rest of the subclass's onCreate looks up its views.
        setContentView();
    }

    /**
     * The subclass's onCreate has looked up its views by now. No toolbar image gives a swatch, so
     * -1 for both colours lets the subclass take them from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    // Ads load after the screen is showing, so they never hold up its start.
    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called, so the load runs after onResume has returned.
        handler.post(delayedAdLoader);
    }

    @Override
    protected void onPause() {
        // Dropping the queued load means a quick resume and pause loads no ads; the next onResume
        // posts it again.
        handler.removeCallbacks(delayedAdLoader);
        super.onPause();
    }

    // The subclass loads its ads here; the base has none of its own.
    public void onDelayedAdLoad() {
    }

    // The base adds no menu items of its own, whatever the flag asks.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatchHex, int iconHex);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ThemeHelper {

        /**
         * Whether the context's theme is one of the framework's themes of that name, e.g.
         * "material": such a theme sets its text appearance to TextAppearance.Material.
         */
        public boolean usesTheme(Context context, String themeName) {
            TypedValue value = new TypedValue();
            // False when the theme sets no textAppearance; no theme name matches then.
            if (!context.getTheme().resolveAttribute(android.R.attr.textAppearance, value, true))
                return false;
            String style = context.getResources().getResourceEntryName(value.resourceId);
            // Case is ignored, so "material" matches the entry name "TextAppearance.Material".
            return style.equalsIgnoreCase("TextAppearance." + themeName);
        }
    }
}
