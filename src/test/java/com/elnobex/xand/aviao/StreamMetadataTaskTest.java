/*
 * Runs StreamMetadataTask against a local HttpServer. serve() answers every path with a fixed
 * status and body and records the path requested. run() executes the task, waits for it, then
 * idles the main looper so the listener's callbacks are in the list, with null standing for
 * onMetadataFailed. The tests show the task requests /7.html on the stream's host and reads the
 * comma list inside the body as listener counts, status, bitrate and title.
 */
package com.elnobex.xand.aviao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Set by the handler on the server's thread and read only after task.get() has returned.
     */
    private String path;

    /** Answers every request with code and body; returns a stream URL on that host and port. */
    private String serve(final int code, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
    }

    /** Runs the task; the results handed to its listener (null for a failure). */
    private static List<StreamMetadata> run(String url) throws Exception {
        final List<StreamMetadata> results = new ArrayList<>();
        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadataReady(StreamMetadata streamMetadata) {
                results.add(streamMetadata);
            }

            @Override
            public void onMetadataFailed() {
                results.add(null);
            }
        });
        task.execute(url);
        // get() waits for the background work; idle() then runs what the task posted to the main
        // thread.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void statusPageGivesListenersBitrateStatusAndTitle() throws Exception {
        // The fields map in order to current, status, peak, max, unique listeners and bitrate. The
        // title keeps its comma, so everything after the sixth comma is the title.
        List<StreamMetadata> results = run(serve(200,
                "<html><body>12,1,40,500,9,128,Band - Song, Part 2</body></html>"));
        // The URL asked for /live.mp3, so the task replaced the path.
        assertEquals("/7.html", path);
        assertEquals(1, results.size());
        StreamMetadata m = results.get(0);
        assertNotNull(m);
        assertNotSame(StreamMetadata.empty(), m);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Band - Song, Part 2", m.getSongTitle());
        assertSame(StreamMetadata.empty(), StreamMetadata.empty());
    }

    @Test
    public void missingOrMalformedPageOrRefusedConnectionFails() throws Exception {
        // Failing pages: a 404, no body tag, only six fields, and a letter where a number belongs.
        Object[][] pages = {
            {404, "<body>12,1,40,500,9,128,Song</body>"},
            {200, "12,1,40,500,9,128,Song"},
            {200, "<body>12,1,40,500,9,128</body>"},
            {200, "<body>12,1,40,x,9,128,Song</body>"}};
        for (Object[] page : pages) {
            List<StreamMetadata> results = run(serve((Integer) page[0], (String) page[1]));
            assertEquals((String) page[1], "[null]", results.toString());
            // Stopped here because the next serve() overwrites the field that @After stops.
            server.stop(0);
        }
        // The last server has been stopped, so its port now refuses connections.
        int port = server.getAddress().getPort();
        server = null;
        assertEquals("[null]", run("http://127.0.0.1:" + port + "/live.mp3").toString());
    }
}
