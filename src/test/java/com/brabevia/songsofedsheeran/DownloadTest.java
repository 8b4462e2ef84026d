package com.brabevia.songsofedsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.brabevia.songsofedsheeran.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from an HTTP server on 127.0.0.1 that the test starts.
 */
public class DownloadTest extends AudioCacheTestBase {

    private HttpServer server;
    /**
     * Handlers run on the server's thread pool while tests write entries, hence a concurrent map.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Held at one until stoppedDownloadIsCancelled or stopServer counts it down; a /slow handler
     * waits on it for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which serve reads back; a backlog of 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 means a chunked reply of unknown length, needed for /slow because
                // it writes the body twice; other paths declare the exact byte count.
                exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                    if (path.startsWith("/slow")) {
                        // Pushes the first copy to the client before blocking, so the downloader
                        // has bytes to write into its partial file while the second copy is held
                        // back.
                        out.flush();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(body);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Replacing an existing entry changes what later requests for that path receive, as the
     * overwrite step relies on; returns the full URL with the chosen port.
     */
    private String serve(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        switchToNewFile("downloads.cache");
        String first = serve("/first.mp3", "first song");
        String second = serve("/second.mp3", "second song");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Only this first download asks for autoplay, so exactly one PLAY broadcast is expected
        // after both finish.
        start(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        start(download(second));
        runNext(FileDownloader.class);
        // The second download is still queued, so the service is expected to remain in the
        // foreground here.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);

        for (String uri : new String[]{first, second}) {
            assertTrue(service.isLocal(uri));
            assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        }
        assertEquals("first song", read(service.getPath(first)));
        assertEquals("second song", read(service.getPath(second)));
        // Counts every DOWNLOADED broadcast, one per URL, not just the last one.
        long downloaded = received.stream().filter(i -> (BROADCAST + "DOWNLOADED").equals(i.getAction())).count();
        assertEquals(2, downloaded);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "PLAY".equals(i.getAction())).count());
        // Once both downloads finish the service starts a saver; after it runs, nothing more is
        // queued and foreground mode has ended.
        runNext(AudioCacheSaver.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without OVERWRITE a cached URL only answers ALREADY_IN_CACHE and starts no downloader,
        // so the next started service belongs to the third download.
        start(download(first));
        assertEquals(first, lastReceived("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        start(download(serve("/third.mp3", "third song")));
        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Same path with new content; the OVERWRITE extra is what makes the cached URL download
        // again.
        serve("/first.mp3", "first song, again");
        start(download(first).putExtra(EXTRA + "OVERWRITE", true));
        runNext(FileDownloader.class);
        assertEquals("first song, again", read(service.getPath(first)));
    }

    @Test
    public void refusedAnswersAreErrors() {
        switchToNewFile("errors.cache");
        // Never registered in bodies, so the server answers 404; the html page is answered with
        // 200 but a text/html type, and both are expected to end as errors.
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
        String page = serve("/page.html", "<html></html>");

        for (String uri : new String[]{missing, page}) {
            // Cleared each round so lastReceived and runNext see only this URL's broadcasts and
            // started services.
            received.clear();
            shadowOf(app).clearStartedServices();
            start(download(uri));
            runNext(FileDownloader.class);
            assertNotNull(uri, lastReceived("ERROR"));
            assertEquals(CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        switchToNewFile("cancel.cache");
        String slow = serve("/slow.mp3", "part");
        start(download(slow));
        // Takes the started intent without running it, so the downloader can be built here and run
        // on its own thread where it can block on the slow reply.
        Intent started = shadowOf(app).getNextStartedService();
        File partial = new File(service.getPath(slow) + ".part");

        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, started).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(started));
        worker.start();
        // Bytes in the partial file show the first copy arrived and the server is now waiting on
        // release.
        waitFor(() -> partial.length() > 0);
        // The downloader is destroyed while still reading; releasing the server afterwards lets
        // the read return so the worker can finish, then idle delivers its broadcasts.
        downloader.destroy();
        release.countDown();
        worker.join(10000);
        idle();

        // A cancelled download is expected to leave neither the partial file nor the final file
        // behind.
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(partial.exists());
        assertFalse(new File(service.getPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnEarlierCacheGoesToTheUpdater() throws Exception {
        switchToNewFile("earlier.cache");
        String song = serve("/earlier.mp3", "earlier song");
        start(download(song));
        // Switching caches before the download runs makes the service start a loader for
        // later.cache, so the downloader, the loader and then an updater run in that order.
        service.switchTo("later.cache", false);

        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        Intent update = runNext(AudioCacheUpdater.class);

        // The updater carries the URL under KEY; the earlier cache, both in memory and as read
        // back from storage, is expected to hold it while the current cache does not track it.
        assertEquals(song, update.getStringExtra(EXTRA + "KEY"));
        assertTrue(AudioCacheService.getMap("earlier.cache").isLocal(song));
        assertTrue(AudioCacheLoader.readMap(app, "earlier.cache").isLocal(song));
        assertEquals(song, lastReceived("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isTracked(song));
    }
}
