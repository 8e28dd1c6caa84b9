package com.elnobex.xand.aviao;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset in the playlist folder, a file path or a web URI.
 */
public class AudioItem implements Parcelable {
    /**
     * What the URI points at. The track types arrays hold these names; a PLAYLIST entry is an
     * .m3u file that the expander replaces by the tracks it lists.
     */
    public enum MediaType {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        // FILE rather than null, so writeToParcel's mediaType.name() works for an empty item.
        return new AudioItem(null, null, null, MediaType.FILE);
    }

    /**
     * A URI without a scheme that is not an absolute path names an asset in the playlist folder.
     */
    public boolean isAsset() {
        return uri != null  &&  !uri.startsWith("/")  &&  Uri.parse(uri).getScheme() == null;
    }

    public boolean hasWebUri() {
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        // Case is ignored, so "HTTPS" counts; file, content and other schemes do not.
        return "http".equalsIgnoreCase(scheme)  ||  "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        return hasWebUri();
    }

    /**
     * Trims the URI and drops its trailing slashes.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return null;
        String result = uri.trim();
        // E.g. " a/b// " becomes "a/b"; a URI of only slashes becomes empty.
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * True when both items have the same normalized URI, ignoring case.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null  ||  b == null  ||  a.uri == null  ||  b.uri == null)
            return false;
        // Only the URIs count, unlike equals; e.g. "A/b/" matches "a/b" whatever the titles.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return ObjectUtils.areEqual(uri, other.uri)  &&  ObjectUtils.areEqual(title, other.title)
                &&  ObjectUtils.areEqual(album, other.album)  &&  ObjectUtils.areEqual(artist, other.artist)
                &&  ObjectUtils.areEqual(year, other.year)  &&  ObjectUtils.areEqual(description, other.description)
                &&  mediaType == other.mediaType;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {uri, title, album, artist, year, description, mediaType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // mediaType must not be null. CREATOR reads the fields back in exactly this order.
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so description is read before the media type
            // name, matching the write order.
            AudioItem item = new AudioItem(uri, title, in.readString(), MediaType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
