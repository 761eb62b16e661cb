/*
 * Checks the downloader's network helpers against a local MockWebServer and on plain inputs. HEAD
 * and GET connections are opened on the same server to verify the method, status, headers, body
 * reads and header-value encoding. A server that is already shut down checks that both paths fail
 * with IOException. The remaining tests pin the task hash to the digest of URL and package, the
 * boundaries of the file size tiers, and the thread count chosen for each NetworkQuality.
 */
package com.ss.android.socialbase.downloader.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpConnection;
import com.ss.android.socialbase.downloader.network.HttpHeadConnection;
import com.ss.android.socialbase.downloader.network.NetworkQuality;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionsTest {

    /**
     * One mebibyte, 1,048,576 bytes, used to build the size tier bounds.
     */
    private static final int MIB = 1024 * 1024;

    @Test
    public void headAndGetReachALocalServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in queue order, so the first request (the HEAD) gets 206 and
            // ETag "head" and the GET after it gets the default 200 with the body.
            server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "head"));
            server.enqueue(new MockResponse().setBody("payload").setHeader("ETag", "get"));
            String url = server.url("/file").toString();
            // The header value mixes a non-ASCII character, a newline and a tab to check how each
            // one is encoded before it is sent.
            List<HttpHeader> headers = Collections.singletonList(new HttpHeader("X-Name", "caf\u00e9\n\tx"));

            HttpHeadConnection head = new OkHttpHeadFetcher().openHeadConnection(url, headers);
            assertEquals(206, head.getStatusCode());
            assertEquals("head", head.getHeader("ETag"));
            RecordedRequest request = server.takeRequest();
            assertEquals("HEAD", request.getMethod());
            // The é is sent as its UTF-8 bytes percent-encoded and the newline as %0A, while the
            // tab passes through unchanged.
            assertEquals("caf%C3%A9%0A\tx", request.getHeader("X-Name"));

            HttpConnection get = DownloadComponentManager.getHttpService().openConnection(url, headers);
            assertEquals(200, get.getStatusCode());
            assertEquals("get", get.getHeader("ETag"));
            byte[] body = new byte[7];
            assertEquals(7, get.getStream().read(body));
            assertEquals("payload", new String(body, StandardCharsets.UTF_8));
            assertEquals("GET", server.takeRequest().getMethod());
            get.closeResponse();
            // After closeResponse the stream can no longer be read.
            assertThrows(IOException.class, () -> get.getStream().read());
        }
    }

    @Test
    public void anUnreachableServerFailsWithIOException() throws Exception {
        // The URL is taken while the server runs and the server is then shut down, so connecting
        // to that port fails.
        MockWebServer server = new MockWebServer();
        String url = server.url("/file").toString();
        server.shutdown();
        assertThrows(IOException.class, () -> new OkHttpHeadFetcher().openHeadConnection(url, null));
        assertThrows(IOException.class, () -> new OkHttpDownloadService().openConnection(url, null));
    }

    @Test
    public void taskHashIsTheDigestsHashOfUrlAndPackage() {
        TaskHashCalculator calculator = new TaskHashCalculator();
        // A null URL or an empty package yields 0 instead of a digest hash.
        assertEquals(0, calculator.computeTaskHash(null, "pkg"));
        assertEquals(0, calculator.computeTaskHash("http://a", ""));
        // Pins the digest of "a" to a fixed hex string, so the hash checks below rest on a known
        // digest.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DownloadUtils.computeDigest("a"));
        assertEquals(DownloadUtils.computeDigest("http://a_pkg").hashCode(), calculator.computeTaskHash("http://a", "pkg"));
        assertEquals(calculator.computeTaskHash("http://a", "pkg"), calculator.computeTaskHash("http://a", "pkg"));
        // Because the two parts are joined with "_", "a_b" + "c" and "a" + "b_c" both digest
        // "a_b_c" and collide.
        assertEquals(calculator.computeTaskHash("a_b", "c"), calculator.computeTaskHash("a", "b_c"));
        assertNotEquals(calculator.computeTaskHash("http://a", "pkg"), calculator.computeTaskHash("http://b", "pkg"));
    }

    @Test
    public void sizeTiersChangeAtTheirExclusiveBounds() {
        FileSizeTierCalculator calculator = new FileSizeTierCalculator();
        // Sizes below 10 MiB, including a negative one, are tier 1; 10 MiB itself starts tier 2,
        // and the same holds at 50 and 100 MiB.
        assertEquals(1, calculator.getSizeTier(-1));
        assertEquals(1, calculator.getSizeTier(10L * MIB - 1));
        assertEquals(2, calculator.getSizeTier(10L * MIB));
        assertEquals(2, calculator.getSizeTier(50L * MIB - 1));
        assertEquals(3, calculator.getSizeTier(50L * MIB));
        assertEquals(3, calculator.getSizeTier(100L * MIB - 1));
        assertEquals(4, calculator.getSizeTier(100L * MIB));
    }

    @Test
    public void threadCountFollowsNetworkQuality() {
        NetQualityThreadAdjuster adjuster = new NetQualityThreadAdjuster();
        // With 4 threads requested, poor and moderate networks drop to 1, good gives 3 and
        // excellent keeps all 4.
        assertEquals(1, adjuster.adjustThreadCount(4, NetworkQuality.POOR));
        assertEquals(1, adjuster.adjustThreadCount(4, NetworkQuality.MODERATE));
        assertEquals(3, adjuster.adjustThreadCount(4, NetworkQuality.GOOD));
        assertEquals(4, adjuster.adjustThreadCount(4, NetworkQuality.EXCELLENT));
        // A null quality throws NullPointerException.
        assertThrows(NullPointerException.class, () -> adjuster.adjustThreadCount(4, null));
    }
}
