/*
 * Tests DiskCache.get against a local HttpServer that answers every path with the path itself as
 * the body and counts each request in hits. The status field chooses the response code at request
 * time. The tests check that a fresh DiskCache reuses an earlier download, that each URL gets its
 * own file, that an emptied file is fetched again, and that a failed download changes nothing in
 * the cache directory and is not remembered.
 */
package dranozo.sdk.utilities;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    private final AtomicInteger hits = new AtomicInteger();
    private int status = 200;
    private HttpServer server;

    private String serve(String path) throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // Because the body is the request path, the file contents show which URL was fetched.
            byte[] body = ex.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            // The status is read on each request, so a test can change it after serve has started
            // the server.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static byte[] read(Uri uri) throws IOException {
        return Files.readAllBytes(new File(uri.getPath()).toPath());
    }

    @After
    public void stop() {
        // Every test calls serve first, so server is set here; 0 stops it without delay.
        server.stop(0);
    }

    @Test
    public void storesAFileAndReusesIt() throws IOException {
        String url = serve("/ads/one.mp4");
        Uri first = new DiskCache(RuntimeEnvironment.getApplication()).get(url);
        assertArrayEquals("/ads/one.mp4".getBytes(StandardCharsets.UTF_8), read(first));
        // A new DiskCache instance still finds the file, so the cache lives on disk rather than in
        // the object; the single hit proves no refetch took place.
        Uri again = new DiskCache(RuntimeEnvironment.getApplication()).get(url);
        assertEquals(first, again);
        assertEquals(1, hits.get());

        Uri other = new DiskCache(RuntimeEnvironment.getApplication()).get(url.replace("one", "two"));
        assertNotEquals(first, other);
        assertArrayEquals("/ads/two.mp4".getBytes(StandardCharsets.UTF_8), read(other));

        // Truncates the cached file to zero bytes. The next get must keep the same Uri but
        // download again, so hits reaches 3: one, two, then one again.
        new FileOutputStream(first.getPath()).close();
        assertEquals(first, new DiskCache(RuntimeEnvironment.getApplication()).get(url));
        assertArrayEquals("/ads/one.mp4".getBytes(StandardCharsets.UTF_8), read(first));
        assertEquals(3, hits.get());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndIsRetried() throws IOException {
        String url = serve("/ads/gone.mp4");
        // Set after serve but before the request, so the first download gets a 404.
        status = 404;
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        int before = cache.list().length;
        assertThrows(FileNotFoundException.class, () -> new DiskCache(RuntimeEnvironment.getApplication()).get(url));
        // An unchanged entry count means the failed download left no partial file behind.
        assertEquals(before, cache.list().length);

        status = 200;
        assertArrayEquals("/ads/gone.mp4".getBytes(StandardCharsets.UTF_8), read(new DiskCache(RuntimeEnvironment.getApplication()).get(url)));
        // Two hits, the failure and the retry, show that the failure was not cached.
        assertEquals(2, hits.get());
    }
}
