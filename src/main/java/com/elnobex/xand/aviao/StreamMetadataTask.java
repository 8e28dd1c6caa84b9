package com.elnobex.xand.aviao;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html at the stream's host and port, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataReady(StreamMetadata streamMetadata);

        void onMetadataFailed();
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the scheme, host and port and swaps the path, e.g. port 8000 with path /live
            // gives /7.html on port 8000. With no port, getPort gives -1 and the scheme's default
            // port is used.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server answers clients that are not browsers with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parse(read(connection.getInputStream()));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata streamMetadata) {
        if (streamMetadata == null)
            listener.onMetadataFailed();
        else
            listener.onMetadataReady(streamMetadata);
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Decoded as UTF-8 whatever charset the server declares.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1)
                text.append(buffer, 0, count);
        }
        return text.toString();
    }

    /** The status from the page's body, or null if the body is not seven fields. */
    private static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // Both tags must be present, the closing one after the opening one; a missing closing tag
        // gives -1 and fails here.
        if (start < 0  ||  end < start)
            return null;
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        // Unlike the numbers, the title is not trimmed, so its surrounding spaces stay.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
