/*
 * Tests the download path of AudioCacheService against a local HTTP server that serves a
 * 20000-byte body, returns 404 for paths starting with /missing, labels .html paths as text/html,
 * and stalls /slow responses halfway. Each test builds a Host, starts downloads through start
 * intents or enqueueDownload, and calls await so started workers run and broadcasts arrive. It
 * then checks the cached file, the item status, the broadcast events, the autoplay broadcasts and
 * the saved map file. The server is created in @Before, before any Host exists, and the latch is
 * released in @After so a stalled handler can end.
 */
package com.zenvenia.chebnassertaourirtihakani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Filled in serve() with i cast to a byte, a repeating 0 to 255 pattern, so a shifted or
     * truncated copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the Accept header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                // The type is set before the status is known, so a 404 also carries audio/mpeg;
                // only .html paths get the text/html type the service turns into ERROR.
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                if (path.startsWith("/missing")) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, SONG.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        // The first 10000 bytes are flushed on their own so the client can reach
                        // DOWNLOADING while a /slow response waits.
                        out.write(SONG, 0, SONG.length / 2);
                        out.flush();
                        if (path.startsWith("/slow")) {
                            // The wait is bounded at 10 seconds; on timeout the second half is
                            // still written.
                            release.await(10, TimeUnit.SECONDS);
                        }
                        out.write(SONG, SONG.length / 2, SONG.length / 2);
                    } catch (InterruptedException ex) {
                        // handle may only throw IOException, so the interrupt is wrapped.
                        throw new java.io.IOException(ex);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServing() {
        // Counting down before stop(0) lets a handler stuck in a /slow response finish instead of
        // waiting out its timeout.
        release.countDown();
        server.stop(0);
    }

    private static Intent download(String url, boolean autoplay, Host host) {
        // The PendingIntent broadcasts test.AUTOPLAY with the URL, which autoplaysSent counts to
        // tell whether the service fired it.
        return new Intent().putExtra(Host.P + "extra.FROM_URI", url)
                .putExtra(Host.P + "extra.AUTOPLAY", autoplay)
                .putExtra(Host.P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0,
                        new Intent("test.AUTOPLAY").putExtra("url", url), PendingIntent.FLAG_IMMUTABLE));
    }

    private static int autoplaysSent(Host host) {
        int sent = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            sent += "test.AUTOPLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return sent;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesTheMap() throws Exception {
        Host host = new Host(false);
        host.bind().switchCache("dl", true);
        String url = base + "song.mp3";
        host.start("DOWNLOAD", download(url, true, host));
        host.await();

        assertEquals("audio/*", accept);
        assertArrayEquals(SONG, Files.readAllBytes(new File(host.service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).getStatus());
        assertTrue(host.service.isCached(url));
        assertTrue(host.events().contains("DOWNLOADING"));
        assertTrue(host.events().contains("DOWNLOADED"));
        assertEquals(1, autoplaysSent(host));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("dl")).isCached(url));

        // Clearing first leaves only the second request's events, which must report
        // ALREADY_IN_CACHE without downloading again.
        host.broadcasts.clear();
        host.start("DOWNLOAD", download(url, false, host));
        host.await();
        assertFalse(host.events().contains("DOWNLOADING"));
        // If ALREADY_IN_CACHE is missing, indexOf returns -1 and get throws, which fails the test.
        assertEquals(host.service.getFilePath(url), host.broadcasts.get(host.events()
                .indexOf("ALREADY_IN_CACHE")).getStringExtra(Host.P + "extra.TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void refusedTypeHttpErrorAndCancelLeaveNoFile() throws Exception {
        Host host = new Host(false);
        // page.html fails on its content type and missing.mp3 on the 404; neither may leave a
        // partial file.
        for (String url : new String[] {base + "page.html", base + "missing.mp3"}) {
            host.broadcasts.clear();
            host.service.enqueueDownload(url);
            host.await();
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(url).getStatus());
            assertTrue(host.events().contains("ERROR"));
            assertFalse(new File(host.service.getFilePath(url)).exists());
        }

        String url = base + "slow.mp3";
        host.service.enqueueDownload(url);
        // await would block until the stalled download ended, so workers are started directly and
        // the looper is idled until the item reports DOWNLOADING.
        host.runStarted();
        while (host.service.getItem(url).getStatus() != CacheItem.Status.DOWNLOADING) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The newest worker belongs to slow.mp3; destroying it mid-transfer and then releasing the
        // server must end as CANCELLED with the file removed.
        host.workers.get(host.workers.size() - 1).destroy();
        release.countDown();
        host.await();
        assertEquals(CacheItem.Status.CANCELLED, host.service.getItem(url).getStatus());
        assertFalse(new File(host.service.getFilePath(url)).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        Host host = new Host(false);
        host.bind().switchCache("a", true);
        String url = base + "other.mp3";
        host.start("DOWNLOAD", download(url, true, host));
        // The cache switches to b while the download for a is running; the result must still be
        // written to a's map file.
        host.bind().switchCache("b", true);
        host.await();

        assertTrue(shadowOf(host.app).getNextStartedService() == null);
        CacheItem recorded = AudioCacheMap.readFrom(host.app.getFileStreamPath("a")).getItem(url);
        assertTrue(recorded.isCached());
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus());
        assertTrue(new File(recorded.getPath()).exists());
        assertEquals(1, Collections.frequency(host.events(), "DOWNLOADED"));
        assertEquals(1, autoplaysSent(host));
        // The item is absent from b's map until the cache switches back to a.
        assertFalse(host.service.hasFile(url));
        host.bind().switchCache("a", true);
        assertTrue(host.service.isCached(url));
    }
}
