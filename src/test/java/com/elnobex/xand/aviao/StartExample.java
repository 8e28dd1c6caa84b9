/*
 * One test walks the app in a fixed order. setup() brings the launch activity to a resumed,
 * visible state, and host.run() is called after that and again after the click on the first row.
 * Only then are the views read, printed and drawn. The single assertion comes after the screenshot
 * is written, so the screen is saved even when the title is wrong.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app's launcher activity as Android does, with AppHost doing
 * the host's part, plays the first track, prints the screen and writes target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        // Resolves the manifest's launcher activity, so the activity starts with the same intent a
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio271328 activity = Robolectric.buildActivity(Audio271328.class, launch).setup().get();
        host.run();

        // The stub RecyclerView is a ScrollView whose only child is a vertical LinearLayout with
        // one view per adapter item, so its children are the rows in item order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(0).performClick();
        host.run();

        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The state text is printed, in brackets, only for rows where it is visible.
            TextView state = rows.getChildAt(i).findViewById(R.id.row_state);
            System.out.println("  row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + (state.getVisibility() == View.VISIBLE ? "  [" + state.getText() + "]" : ""));
        }
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        System.out.println("Now playing: " + title);
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Pause button shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE)
                + ", play button shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream does not create the target folder.
        File screenshot = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        assertEquals("Tone A", title);
        host.close();
    }
}
