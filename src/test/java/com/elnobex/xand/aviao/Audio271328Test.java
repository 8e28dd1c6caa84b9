/*
 * Each test starts the player activity from the package's launch intent and acts on it as a user
 * would: clicks, menu items, long presses and dialog buttons. After an action, host.run() delivers
 * any services it started before the test checks the result. The helpers read the screen back as
 * strings, so a whole playlist can be compared in one assertion. setUp and tearDown give every
 * test a fresh host and activity. The tests cover playlist loading and refresh, playback, shuffle
 * and repeat modes across a relaunch, the row context menu with its permission steps, and cache
 * checks on a restart.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player screen, launched and driven as the launcher and a user do, with AppHost as Android. */
@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * The controller is kept so that tests can drive the lifecycle themselves, for example to
     * destroy and relaunch, or to restart.
     */
    private ActivityController<Audio271328> controller;
    private Audio271328 activity;

    /**
     * The cache map is cleared before the host is built, because the host's constructor creates
     * and binds AudioCacheService.
     */
    @Before
    public void setUp() {
        // A fresh process has no cache maps in memory
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost();
        launch();
    }

    /**
     * The activity is taken down first, while its services still run, and the host then ends those
     * services.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() moves the new activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Audio271328.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Rows are the children of the recycler's first child. getChildAt returns null past the last
     * row, and that null ends the loop in list().
     */
    private ViewGroup row(int index) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    /** Each row's title, and the state shown beside the current one. */
    private String list() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; row(i) != null; i++) {
            TextView state = row(i).findViewById(R.id.row_state);
            // This gives a form such as "Tone A Stopped|Tone B|Tone C". A row's state is appended
            // after a space only when it is visible.
            text.append(i > 0 ? "|" : "").append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append(state.getVisibility() == View.VISIBLE ? " " + state.getText() : "");
        }
        return text.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Tinted with the primary colour, as the play button; otherwise the secondary one
    private boolean lit(int id) {
        // Two icons count as lit when their colour filters are equal, so each must have a filter
        // set.
        return ((ImageView) activity.findViewById(id)).getColorFilter().equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    }

    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The host runs after each click so that services started by the click are handled before the
     * test makes its checks.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void context(int index, int title) {
        // Only the main looper is idled here, so a service started from the menu stays queued and
        // assertSetsSound can read it.
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(title)))
                shadowOf(items).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sent() {
        // Share starts an activity for a result, and the shared text travels in EXTRA_TEXT.
        return shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensPackagedPlaylistAndRefreshesIt() {
        // Before the manager has loaded anything there is no playlist to move in
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        // The toast is reset so the second assertion really checks the prev toast, which has the
        // same text as the next toast.
        ShadowToast.reset();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), toast());

        // The first run lets the manager load and expand the packaged playlist.
        host.run();
        // Tone C comes from the .m3u entry, expanded by the manager
        assertEquals("Tone A Stopped|Tone B|Tone C", list());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isVisible());

        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.items.remove(2);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The host is not run yet, so the test can see the refresh still pending.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item shows its progress view while the manager expands the list
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone A Stopped|Tone B|Tone C", list());

        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        host.run();
        row(0).performClick();
        host.run();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals("Tone A Playing|Tone B|Tone C", list());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(seekBar.isEnabled());
        // The shown total is 2000 ms / 1000 = 2 s, which displays as "0:02".
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:00 0:02", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Advancing the main looper by one second moves the displayed position to "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Tone A Paused|Tone B|Tone C", list());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals("Tone A Playing|Tone B|Tone C", list());
        assertTrue(shown(R.id.pause));

        // A user change of 1500 makes the service seek there, and 1500 ms shows as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone A|Tone B Playing|Tone C", list());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A Playing|Tone B|Tone C", list());
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone A"), sent());

        menu(R.id.stop);
        assertEquals("Tone A Stopped|Tone B|Tone C", list());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));

        // With the service on another screen's list, only this list's current track moves
        Playlist.Builder other = new Playlist.Builder(activity);
        // The second playlist differs from the screen's own only by its path.
        other.path = "Other/list";
        host.service(AudioService.class).setPlaylist(other.build());
        // From Tone A, two nexts reach Tone C. The track stays Stopped, because moving this list
        // does not start the service playing.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Tone A|Tone B|Tone C Stopped", list());
        click(R.id.prev);
        assertEquals("Tone A|Tone B Stopped|Tone C", list());
    }

    @Test
    public void shuffleAndRepeatModesSurviveRestart() {
        host.run();
        assertFalse(lit(R.id.indicator_shuffle) || lit(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertTrue(lit(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
        assertFalse(lit(R.id.indicator_shuffle));

        // Repeat cycles from off to one song, to all songs, and back to off, changing icon and
        // tint along the way.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, image(R.id.indicator_repeat));
        assertTrue(lit(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), toast());
        assertFalse(lit(R.id.indicator_repeat));

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // The activity is destroyed and launched again while the host and its services live on, so
        // the modes must be restored for the new activity.
        controller.pause().stop().destroy();
        launch();
        host.run();
        assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertFalse(lit(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, image(R.id.indicator_repeat));
    }

    @Test
    public void contextMenuShowsInfoSharesAndSetsSounds() {
        host.run();
        context(0, R.string.audio_context_menu_track_info);
        View info = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 440 Hz tone, two seconds long.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        context(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Tone B"), sent());

        // Ringtone: first the system settings grant, then the storage permission
        writeSettings(AppOpsManager.MODE_ERRORED);
        context(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the settings result comes back, so the activity goes on to
        // request storage permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The types are RingtoneManager constants: 1 is ringtone, 2 is notification and 4 is
        // alarm.
        assertSetsSound("Tone B", 1);
        // Once granted, the other sounds go straight to the service
        context(2, R.string.audio_context_menu_notification_sound);
        assertSetsSound("Tone C", 2);
        context(0, R.string.audio_context_menu_alarm_sound);
        assertSetsSound("Tone A", 4);
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void assertSetsSound(String title, int type) {
        // This reads the intent that context() left queued, without delivering it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.elnobex.xand.aviao.SetRingtoneService.AUDIO_ITEM");
        assertEquals(title, item.title);
        assertEquals(type, intent.getIntExtra("com.elnobex.xand.aviao.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void cacheSyncOnBindDropsDownloadWhoseFileIsGone() throws Exception {
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Both tracks are recorded as downloaded, but only Tone B gets a file on disk.
        for (String uri : new String[] {"tone_a.ogg", "tone_b.ogg"}) {
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            cache.cacheMap.setFileName(uri, uri);
        }
        File kept = new File(cache.getCachePath("tone_b.ogg"));
        // The cache directory may not exist yet, so it is created before the empty file.
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        // Restarting the activity rebinds it, and the checks afterwards show that the bound sync
        // dropped Tone A, whose file is gone, and kept Tone B.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("tone_a.ogg").state);
        assertTrue(cache.getItem("tone_b.ogg").retained);
    }
}
