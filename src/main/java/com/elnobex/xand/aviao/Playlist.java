package com.elnobex.xand.aviao;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, their play order and the playback modes. The id and the asset folder
 * are both the playlist's path, e.g. "Audio271328/playlist_754498_391844_271328".
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user's next; COMPLETED is the player moving on after a track ends, the only
     * advance the repeat modes apply to.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    /** Asset reader for the expander, which is made without a Context. */
    private static Context appContext;
    /**
     * Made lazily by checkInitialized and shared by every playlist.
     */
    private static Random random;

    public String id;
    public String name;
    public String folder;
    public Builder.ExpandState source;
    /** Compared by the player screen; nothing sets it. */
    public String sortOrder;
    public int version = 1;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode, as indexes into items. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** True once shuffle() made the order; carried through expansion. */
    public boolean shuffle;
    public int currentIndex;
    /** Playback position in the current track, in milliseconds. */
    public int position;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Makes the playlist that file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Stored statically and replaces the context of any earlier playlist or builder. The
        // application context outlives activities.
        appContext = context.getApplicationContext();
        JSONObject o = file.json;
        version = o.optInt("version", version);
        // write() leaves out null fields, because JSONObject.put with a null value removes the
        // key. optString with a null fallback brings them back as null.
        id = o.optString("id", null);
        name = o.optString("name", null);
        folder = o.optString("folder", null);
        String sourceName = o.optString("source", null);
        // An unknown name throws IllegalArgumentException, as do unknown playMode and repeatMode
        // names below.
        source = (sourceName != null) ? Builder.ExpandState.valueOf(sourceName) : null;
        playMode = PlayMode.valueOf(o.optString("playMode", playMode.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        // Not checked against items; getCurrentItem gives null while it is out of range.
        currentIndex = o.optInt("currentIndex");
        position = o.optInt("position");
        shuffle = o.optBoolean("shuffle");
        JSONArray array = o.optJSONArray("items");
        for (int i = 0; array != null  &&  i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            // Each item must carry a mediaType name. valueOf throws on anything else, including
            // the empty string a missing key gives.
            AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null), AudioItem.MediaType.valueOf(item.optString("mediaType")));
            audioItem.album = item.optString("album", null);
            audioItem.artist = item.optString("artist", null);
            audioItem.year = item.optString("year", null);
            items.add(audioItem);
        }
        array = o.optJSONArray("shuffleOrder");
        // Restored as saved. If its size no longer matches items, playOrder makes a new one.
        for (int i = 0; array != null  &&  i < array.length(); ++i)
            shuffleOrder.add(array.optInt(i));
    }

    /**
     * Sets up the random source of shuffle().
     */
    public static synchronized void checkInitialized() {
        // Synchronized so concurrent first callers make only one Random.
        if (random == null)
            random = new Random();
    }

    /**
     * True when the context's "<SimpleClassName>_track_types" array holds a PLAYLIST entry, so the
     * list is expanded by the playlist manager rather than built from the arrays directly.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // Zero when there is no such array. For example, a context of class PlayerActivity looks
        // up "PlayerActivity_track_types".
        int typesId = res.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        return typesId != 0  &&  Arrays.asList(res.getStringArray(typesId)).contains(AudioItem.MediaType.PLAYLIST.name());
    }

    public int size() {
        return items.size();
    }

    /**
     * The same list: another playlist with the same id. Null matches nothing.
     */
    public boolean matches(Playlist other) {
        // Only ids are compared, so two playlists with null ids match each other.
        return other != null  &&  ObjectUtils.areEqual(id, other.id);
    }

    public AudioItem getItem(int index) {
        // Out of range gives null and never throws.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked; getCurrentItem returns null while the index is out of range.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0  &&  index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            order.add(i);
        // For example, three tracks may give [2, 0, 1]: items[2] plays first, then items[0].
        Collections.shuffle(order, random);
        shuffleOrder = order;
        shuffle = true;
    }

    /**
     * Moves to the previous track of the play order, from the first to the last.
     */
    public void previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty())
            return;
        // With order [2, 0, 1] and current track 2, at is -1, which wraps to the last entry, track
        // 1. A currentIndex missing from the order gives -2 and also lands on the last entry.
        int at = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(at < 0 ? order.size() - 1 : at);
    }

    /**
     * Moves to the next track of the play order. A MANUAL next goes from the last track to the
     * first. On COMPLETED, ONE_TRACK stays on the track, ALL_TRACKS goes round and OFF ends at the
     * last track. Returns false when there is no track to play next.
     */
    public boolean next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty())
            return false;
        // The same track plays again and currentIndex is unchanged. A MANUAL next under ONE_TRACK
        // still moves on.
        if (reason == AdvanceReason.COMPLETED  &&  repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // A currentIndex missing from the order gives 0, the first entry.
        int at = order.indexOf(currentIndex) + 1;
        if (at >= order.size()) {
            // currentIndex is left on the last track.
            if (reason == AdvanceReason.COMPLETED  &&  repeatMode == RepeatMode.OFF)
                return false;
            at = 0;
        }
        currentIndex = order.get(at);
        return true;
    }

    private List<Integer> playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            // Regenerates when items changed size since the order was made or loaded. So next and
            // previous can replace shuffleOrder.
            if (shuffleOrder == null  ||  shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder;
        }
        // In SEQUENTIAL mode this is a new list on each call, so callers may not keep changes to
        // it.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            order.add(i);
        return order;
    }

    /**
     * Builds a playlist from the four track arrays (setTracks), or bare for the playlist manager
     * to expand.
     */
    public static class Builder {
        public enum ExpandState { FROM_RESOURCES }

        public String path;
        public ExpandState expandState;
        public LoadMode loadMode;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Also sets the static appContext that PlaylistExpander reads assets through.
            appContext = context.getApplicationContext();
        }

        /**
         * Adds one track per entry; entry i of each array describes the same track.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must each be at least as long as files. types entries
            // must name MediaType constants.
            for (int i = 0; i < files.length; ++i)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.valueOf(types[i])));
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.name = activityClassName;
            playlist.source = expandState;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later setTracks calls on this builder do not change a built playlist.
            playlist.items = new ArrayList<>(items);
            // currentIndex stays 0, so items[0] is the current track wherever it falls in the
            // shuffled order.
            if (playMode == PlayMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON text with the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the read loop in load.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        /** For load. */
        public PlaylistFile() {
        }

        /** For write. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            // This time is also saved under "timestamp"; load requires that key.
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("album", item.album).put("artist", item.artist).put("year", item.year).put("description", item.description).put("mediaType", item.mediaType.name()));
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("version", p.version).put("id", p.id).put("name", p.name).put("folder", p.folder)
                        .put("source", (p.source != null) ? p.source.name() : null).put("playMode", p.playMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("position", p.position).put("shuffle", p.shuffle).put("shuffleOrder", new JSONArray(p.shuffleOrder)).put("items", items);
                // One JSON object and nothing after it; load parses the whole stream as that
                // object.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file from the app's private files. Throws FileNotFoundException when there is
         * no such file; a cancel while reading leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before load is never opened and stays CANCELLED.
            if (isCancelled())
                return;
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before every read, so a cancel stops the read after at most
                // one more buffer.
                while (!isCancelled()  &&  (count = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, count);
                if (isCancelled())
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "timestamp" throws JSONException and ends FAILED.
                timestamp = json.getLong("timestamp");
                state = FileState.COMPLETED;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                // This includes the FileNotFoundException from openFileInput when there is no such
                // file.
                state = FileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist's tracks from the four track arrays, replacing each PLAYLIST entry (an
     * .m3u in the playlist's asset folder or at an http(s) URL) by the tracks it lists.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, COMPLETED }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These carried values must be set before build. An index outside the expanded tracks
         * becomes 0.
         */
        public int currentIndex;
        public boolean shuffle;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int position;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() is called from another thread while expand runs.
         */
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            try {
                // A cancel stops the loop between entries; readM3u also checks it between lines.
                for (int i = 0; i < files.length  &&  !cancelled; ++i) {
                    AudioItem.MediaType type = AudioItem.MediaType.valueOf(types[i]);
                    if (type == AudioItem.MediaType.PLAYLIST)
                        readM3u(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // One unreadable .m3u fails the whole expansion, so build returns null.
                failed = true;
            }
            // Also set after a failure or a cancel; build tells them apart.
            state = ExpandState.COMPLETED;
            return this;
        }

        /**
         * Adds the entries of an .m3u. An entry without a scheme is relative to the .m3u; an
         * #EXTINF length of -1 marks a live stream.
         */
        private void readM3u(String uri) throws IOException {
            AudioItem list = new AudioItem(uri, null, null, AudioItem.MediaType.PLAYLIST);
            // Assets are found under the playlist id. For example, id
            // "Audio271328/playlist_754498_391844_271328" and uri "list.m3u" open
            // "Audio271328/playlist_754498_391844_271328/list.m3u".
            InputStream in = list.hasWebUri() ? new URL(uri).openStream() : appContext.getAssets().open(id + "/" + uri);
            // "sub/list.m3u" gives "sub/". A uri with no slash gives "", because lastIndexOf
            // returns -1.
            String base = uri.substring(0, uri.lastIndexOf('/') + 1);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled  &&  (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives a length of "-1", so the entry is live, and the
                        // title "Radio". Index 8 is just past "#EXTINF:".
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = (comma < 0) ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0  &&  !line.startsWith("#")) {
                        AudioItem entry = new AudioItem(line, title, null, live ? AudioItem.MediaType.STREAM : AudioItem.MediaType.FILE);
                        // Entries that isAsset accepts get the .m3u's folder prefixed. Other
                        // entries keep the text as written.
                        if (entry.isAsset())
                            entry.uri = base + line;
                        items.add(entry);
                        // A title and the live flag apply only to the entry right after their
                        // #EXTINF.
                        title = null;
                        live = false;
                    }
                }
            }
        }

        /**
         * The expanded playlist, keeping the carried index, shuffle, repeat mode and position;
         * null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed  ||  cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.name = name;
            playlist.source = Builder.ExpandState.FROM_RESOURCES;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : 0;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            // The expanded list gets a new order; no saved order is carried.
            if (shuffle) {
                playlist.playMode = PlayMode.SHUFFLE;
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
