/*
 * Covers Playlist on its own: filling it from the packaged resource arrays, expanding M3U lists
 * fetched over HTTP, walking the play order under each repeat and play mode, writing a playlist
 * file and loading it back, and the matching and equality rules of playlists and AudioItems. list
 * builds FILE tracks under the packaged folder. serve starts a loopback HttpServer that answers
 * every path with one fixed body after running a hook, which lets one test cancel an expander
 * while its request is in flight.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PATH = "Audio271328/playlist_754498_391844_271328";
    private final Application app = RuntimeEnvironment.getApplication();

    /** isExpandable finds the arrays by the screen's simple class name. */
    static class Audio271328 extends ContextWrapper {
        Audio271328(Context base) {
            super(base);
        }
    }

    private Playlist list(String... uris) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PATH;
        builder.activityClassName = "Audio271328";
        builder.expandState = Playlist.Builder.ExpandState.FROM_RESOURCES;
        String[] types = new String[uris.length];
        Arrays.fill(types, "FILE");
        // Uris serve as titles, and every description is null.
        builder.setTracks(uris, uris, new String[uris.length], types);
        return builder.build();
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : p.items)
            uris.add(item.uri);
        return uris;
    }

    private static String[] a(String... s) {
        return s;
    }

    private static HttpServer serve(String body, Runnable onRequest) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The hook runs before any response is sent, so the client is still waiting on it.
            onRequest.run();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void packagedArraysExpandAsTheManagerDoes() throws Exception {
        assertTrue(Playlist.isExpandable(new Audio271328(app)));
        // The application's own class has a different name, so no arrays are found for it.
        assertFalse(Playlist.isExpandable(app));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PATH;
        Playlist bare = builder.build();
        Resources res = app.getResources();
        // These are the same four arrays that the manager's expand job passes.
        Playlist p = new Playlist.PlaylistExpander(bare.id, bare.name).expand(res.getStringArray(R.array.Audio271328_track_files),
                res.getStringArray(R.array.Audio271328_track_titles), res.getStringArray(R.array.Audio271328_track_descriptions),
                res.getStringArray(R.array.Audio271328_track_types)).build();
        assertEquals(Arrays.asList("tone_a.ogg", "tone_b.ogg", "tone_c.ogg"), uris(p));
        assertEquals("Tone C", p.getItem(2).title);
        // The expanded list still matches the bare list it was expanded from.
        assertTrue(p.matches(bare));
        for (AudioItem item : p.items) {
            assertTrue(item.isAsset());
            // Opening each track under the list's folder shows that it resolves to a packaged
            // asset.
            app.getAssets().open(p.folder + "/" + item.uri).close();
        }
    }

    @Test
    public void nextAndPreviousWalkThePlayOrder() {
        Playlist p = list("a", "b", "c");
        p.setCurrentIndex(2);
        // A MANUAL next from the last track wraps to 0 even with repeat OFF, and previous from 0
        // wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // A COMPLETED next at the end with repeat OFF returns false and stays put.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on completion, yet a MANUAL next still moves on to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // The shuffle order is random, so only its sorted form is fixed: a permutation of 0, 1 and
        // 2.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        p.setCurrentIndex(order.get(0));
        // In SHUFFLE mode, next follows shuffleOrder slot by slot, completion past the last slot
        // returns false, and previous steps back one slot.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals((int)order.get(1), p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals((int)order.get(2), p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        p.previous();
        assertEquals((int)order.get(1), p.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        // A mix of relative and http uris, an album, repeat, shuffle and a current index, so many
        // fields differ from their defaults.
        Playlist p = list("a", "http://127.0.0.1/b", "c");
        p.items.get(0).album = "Album";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(1);
        // Mode 0 is Context.MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio271328_playlist.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "Audio271328_playlist.json");
        assertEquals(Playlist.PlaylistFile.FileState.COMPLETED, file.state);
        // The loaded timestamp falls within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        Playlist q = new Playlist(file, app);
        // Every field sits at the same index in both arrays, so a mismatch reports which field
        // differs.
        Object[] saved = {p.source, p.id, p.name, p.folder, p.playMode, p.sortOrder, p.repeatMode, p.version, p.items, p.shuffleOrder, p.currentIndex};
        Object[] loaded = {q.source, q.id, q.name, q.folder, q.playMode, q.sortOrder, q.repeatMode, q.version, q.items, q.shuffleOrder, q.currentIndex};
        assertArrayEquals(saved, loaded);
        try {
            // A missing file throws FileNotFoundException instead of loading an empty state.
            new Playlist.PlaylistFile().load(app, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void m3uAtAUrlExpands() throws Exception {
        // An entry with length -1, a blank line, then a relative entry with length 5.
        HttpServer server = serve("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n\n#EXTINF:5,Song\nsong.ogg\n", () -> { });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // Parallel arrays give each track its uri, title, description and type; the PLAYLIST
            // entry is replaced by its contents, while the FILE entry stays.
            Playlist p = new Playlist.PlaylistExpander("x", null).expand(a(url, "a.ogg"), a("L", "A"), a(null, null), a("PLAYLIST", "FILE")).build();
            // song.ogg resolves against the list's URL, the M3U's entries keep their place before
            // a.ogg, and the blank line yields no item.
            assertEquals(Arrays.asList("http://127.0.0.1:9/live", url.replace("list.m3u", "song.ogg"), "a.ogg"), uris(p));
            assertTrue(p.getItem(0).mediaType.isLiveStream());
            // The title is the text after the comma in #EXTINF.
            assertEquals("Song", p.getItem(1).title);
            assertTrue(p.getItem(1).isDownloadable()  &&  !p.getItem(1).mediaType.isLiveStream());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledOrFailedExpansionBuildsNothing() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", null);
        // The hook cancels the expander when the server gets the request, so the cancel arrives
        // while expand waits for the download.
        HttpServer server = serve("b.ogg\n", expander::cancel);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            expander.expand(a(url, "a.ogg"), a("L", "A"), a(null, null), a("PLAYLIST", "FILE"));
            assertTrue(expander.isCancelled());
            // Once cancelled, build returns null.
            assertNull(expander.build());
        }
        finally {
            server.stop(0);
        }
        new Playlist.Builder(app);
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(PATH, null);
        // none.m3u is not among the packaged files, so build returns null without the expander
        // being cancelled.
        assertNull(missing.expand(a("none.m3u"), a("L"), a("D"), a("PLAYLIST")).build());
        assertFalse(missing.isCancelled());
    }

    @Test
    public void matchesAndEqualsTellListsAndItemsApart() {
        Playlist p = list("a", "b");
        Playlist other = list("c");
        // Lists with different tracks but the same id match; changing the id breaks the match.
        assertTrue(p.matches(other));
        assertFalse(p.matches(null));
        other.id = "elsewhere";
        assertFalse(p.matches(other));
        // Item lists compare by value, and a list never equals null.
        assertTrue(ObjectUtils.areEqual(p.items, list("a", "b").items));
        assertFalse(ObjectUtils.areEqual(p.items, null));

        AudioItem x = new AudioItem("http://127.0.0.1/x/", "X", null, AudioItem.MediaType.FILE);
        AudioItem y = new AudioItem(" http://127.0.0.1/x", "Y", null, AudioItem.MediaType.FILE);
        // matches ignores the trailing slash and the leading space, while equals does not.
        assertTrue(AudioItem.matches(x, y));
        assertFalse(x.equals(y));
        assertFalse(AudioItem.matches(x, null));
        Parcel parcel = Parcel.obtain();
        x.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start; the copy equals the original
        // and has the same hash.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(x, copy);
        assertEquals(x.hashCode(), copy.hashCode());
    }
}
