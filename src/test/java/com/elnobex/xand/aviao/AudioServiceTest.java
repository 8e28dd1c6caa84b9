/*
 * Drives AudioService through start intents on Robolectric's ShadowMediaPlayer, with the three
 * packaged two-second tones registered as media so preparation, playback time and completion all
 * follow the main looper's clock. A local receiver records each state, position, now-playing text
 * and error broadcast as a string in events. send and idle advance the looper and then return and
 * clear those events, so each assertion sees only what one step caused. The tests cover play,
 * pause, next, previous and stop; completion under each repeat mode; a track the player cannot
 * open; and a PLAY for a list the service does not hold yet, which goes through
 * Audio271328_PlaylistManager.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix shared by the service's extra keys.
     */
    static final String E = "com.elnobex.xand.aviao.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; idle hands them back and clears the list.
     */
    final List<String> events = new ArrayList<>();
    AudioService service;

    /** The packaged tones, two seconds each; asset fds are told apart by their offset. */
    @Before
    public void setUp() throws IOException {
        // The same transform applies when the service opens these assets later, so its data
        // sources match the ones registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"tone_a.ogg", "tone_b.ogg", "tone_c.ogg"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(PlaylistManagerTest.PATH + "/" + name)) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaInfo(2000, 0) means a 2000 ms duration and no preparation delay, so
                // preparing completes on the next idle.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
            }
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.elnobex.xand.aviao.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Positions are recorded as "@" plus milliseconds so they cannot be mistaken for a
                // state name; a missing extra reads as -1.
                if (action.endsWith("STATE_CHANGED"))
                    events.add(intent.getStringExtra(E + "STATE"));
                else if (action.endsWith("POSITION_CHANGED"))
                    events.add("@" + intent.getIntExtra(E + "SEEK_POSITION", -1));
                else if (action.endsWith("TEXT_CHANGED"))
                    events.add(intent.getStringExtra(E + "NOW_PLAYING_TEXT"));
                else if (action.endsWith("ERROR"))
                    events.add(intent.getStringExtra(E + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Each uri also serves as its track's title and description; rooting the list at the packaged
     * folder makes the names resolve to assets.
     */
    Playlist list(String... uris) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PlaylistManagerTest.PATH;
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "FILE");
        builder.setTracks(uris, uris, uris, types);
        return builder.build();
    }

    /** Sends an action as startService would and returns the broadcasts it caused. */
    List<String> send(String action, int trackIndex) {
        // Tests pass -1 for the actions they give no track to.
        Intent intent = new Intent(action).putExtra(E + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Duration.ZERO runs only tasks already due, so no playback time passes.
        return idle(Duration.ZERO);
    }

    List<String> idle(Duration duration) {
        // idleFor moves the looper clock forward and runs every task that falls due, which is how
        // playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    @Test
    public void actionsChangeStateAndBroadcast() {
        Playlist playlist = list("tone_a.ogg", "tone_b.ogg");
        service.setPlaylist(playlist);
        assertEquals(-1, service.getCurrentPosition());
        // The now-playing text comes first, and it is the uri because list uses uris as titles;
        // Preparing and Playing follow.
        assertEquals(List.of("tone_b.ogg", "Preparing", "Playing"), send(service.getPlayAction(), 1));
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(2000, service.getDuration());

        // 500 ms of play gives the pause a position above zero.
        idle(Duration.ofMillis(500));
        assertEquals(List.of("Paused"), send(service.getPauseAction(), -1));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt > 0);
        // Paused, PLAY resumes where it paused; NEXT from the last track wraps round.
        assertEquals(List.of("Playing"), send(service.getPlayAction(), 1));
        assertEquals(pausedAt, service.getCurrentPosition());
        assertEquals(List.of("tone_a.ogg", "Preparing", "Playing"), send(service.getNextAction(), -1));
        assertEquals(List.of("tone_b.ogg", "Preparing", "Playing"), send(service.getPrevAction(), -1));
        assertEquals(1, playlist.getCurrentIndex());

        // With resume turned off, PLAY starts the track again at startPosition.
        send(service.getPauseAction(), -1);
        service.setResumePlayback(false);
        service.startPosition = 1500;
        // "@1500" is the seek to startPosition, sent between Preparing and Playing.
        assertEquals(List.of("tone_b.ogg", "Preparing", "@1500", "Playing"), send(service.getPlayAction(), 1));
        assertEquals(1500, service.getCurrentPosition());

        assertEquals(List.of("Stopped"), send(service.getStopAction(), -1));
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void completionFollowsRepeatModeAndErrorsStop() {
        Playlist playlist = list("tone_a.ogg", "tone_b.ogg");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // After 2100 ms, tone_a's 2000 ms have ended and playback has moved on to tone_b.
        assertEquals(List.of("tone_b.ogg", "Preparing", "Playing"), idle(Duration.ofMillis(2100)));
        // tone_b ends within the next 2000 ms; as the last track with no repeat, playback stops
        // and the index stays at 1.
        assertEquals(List.of("Stopped"), idle(Duration.ofMillis(2000)));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // With ALL_TRACKS, the end of the last track wraps round to index 0.
        assertEquals(List.of("tone_a.ogg", "Preparing", "Playing"), idle(Duration.ofMillis(2100)));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK, set while tone_a plays, replays the same track when it ends, so the index
        // stays 0.
        assertEquals(List.of("tone_a.ogg", "Preparing", "Playing"), idle(Duration.ofMillis(2000)));
        assertEquals(0, playlist.getCurrentIndex());

        // A track the player cannot open stops the service with an error.
        String uri = "http://127.0.0.1:9/gone.ogg";
        // The shadow player throws this IOException when the uri is set as a data source, so no
        // network is touched.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("gone"));
        service.setPlaylist(list(uri));
        // The failing track's text comes first, then Stopped, then the error naming the uri.
        assertEquals(List.of(uri, "Stopped", "Unable to play " + uri), send(service.getPlayAction(), 0));
        assertTrue(service.isStopped());
    }

    /**
     * A PLAY for a list the service does not hold sends the load intent; the file is missing, so
     * the screen expands the list; the service then reloads and plays the waiting track.
     */
    @Test
    public void playForAnotherPlaylistWaitsForTheManager() {
        // The manager is built but never started; each of its intents is handled by calling
        // onHandleIntent directly.
        Audio271328_PlaylistManager manager = Robolectric.buildIntentService(Audio271328_PlaylistManager.class).create().get();
        Intent load = Audio271328_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        Intent play = new Intent(service.getPlayAction()).putExtra(E + "TRACK_INDEX", 2)
                .putExtra(E + "PLAYLIST_ID", PlaylistManagerTest.PATH)
                .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service holds no list with this PLAYLIST_ID, so it fires the PendingIntent, which
        // the shadow records as a started service.
        service.onStartCommand(play, 0, 1);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        manager.onHandleIntent(sent);
        // No playlist file exists yet, so the load leaves NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio271328_PlaylistManager.getStatus(app));

        // The test plays the screen's part here: it sets the bare list and runs the expand job,
        // which also saves the file.
        Audio271328_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.bare(app));
        manager.onHandleIntent(PlaylistManagerTest.expandJob());
        // Expanding alone plays nothing; the service fires the load intent again instead.
        assertEquals(List.of(), idle(Duration.ZERO));
        assertNull(service.getPlaylist());
        sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        manager.onHandleIntent(sent);
        // Loading the saved file gives the service its list, and it plays the waiting index 2,
        // whose title comes from the resources.
        assertEquals(List.of("Tone C", "Preparing", "Playing"), idle(Duration.ZERO));
        assertSame(Audio271328_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("tone_c.ogg", service.getCurrentItem().uri);
    }
}
