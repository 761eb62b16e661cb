/*
 * Robolectric tests of Downloader end to end over MockWebServer. A download reports its first
 * status at once, runs only after the DownloadService the library asked for is started, and ends
 * on a negative status that Recorder waits for. One test checks two parallel downloads, the files
 * they write and the stored record. The other checks failures: a 404, an unreachable server, and
 * an empty package name that is refused before anything starts.
 */
package com.ss.android.socialbase.downloader.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Hears a task's statuses until it ends. */
    static class Recorder implements DownloadListener {
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        /**
         * Opened on the first negative status, which these tests treat as a task's end.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void onStatusChanged(DownloadInfo info) {
            statuses.add(info.getStatus());
            if (info.getStatus() < 0) {
                ended.countDown();
            }
        }

        int awaitEnd() throws InterruptedException {
            // Waits at most ten seconds, then returns the last status heard, which is the latest
            // one rather than necessarily the one that opened the latch.
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            return statuses.get(statuses.size() - 1);
        }
    }

    private void serveFiles() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only "/missing" gets a 404; every other path gets a body naming that path, so
                // each file's content can be checked.
                if (request.getPath().equals("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody("contents of " + request.getPath());
            }
        });
    }

    /** Does the system's part: starts the service that the library asked for, if it asked. */
    private void startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Fails the test if the library asked for any service other than DownloadService.
            assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void filesArriveThroughTheDownloadService() throws Exception {
        serveFiles();
        // Clears serviceStarted on the shared handler, so these downloads must request the service
        // again.
        DownloadComponentManager.getDownloadServiceHandler().serviceStarted = false;
        Downloader downloader = Downloader.getInstance(app);
        String urlA = server.url("/a.bin").toString();
        String urlB = server.url("/b.bin").toString();
        File fileA = new File(app.getFilesDir(), "a.bin");
        File fileB = new File(app.getFilesDir(), "b.bin");
        Recorder a = new Recorder();
        Recorder b = new Recorder();

        // Two downloads to different paths get distinct ids.
        int idA = downloader.download(urlA, fileA.getPath(), "com.example", a);
        int idB = downloader.download(urlB, fileB.getPath(), "com.example", b);
        assertNotEquals(idA, idB);
        // Status 1 arrives before the call returns, while no file exists yet and before the
        // service runs.
        assertEquals(1, (int) a.statuses.get(0));
        assertFalse(fileA.exists());
        // peek leaves the intent in place for startRequestedService to take.
        assertNotNull(shadowOf(app).peekNextStartedService());
        startRequestedService();

        assertEquals(-3, a.awaitEnd());
        assertEquals(-3, b.awaitEnd());
        assertEquals("contents of /a.bin", new String(Files.readAllBytes(fileA.toPath()), StandardCharsets.UTF_8));
        assertEquals("contents of /b.bin", new String(Files.readAllBytes(fileB.toPath()), StandardCharsets.UTF_8));
        DownloadInfo info = downloader.getDownloadInfo(urlA, fileA.getPath());
        assertTrue(downloader.isFinished(info));
        // Both stored byte counts equal the file size on disk.
        assertEquals(fileA.length(), info.getCurBytes());
        assertEquals(fileA.length(), info.getTotalBytes());
        // AppDownloader finds the same record by URL alone.
        assertEquals(idB, AppDownloader.getInstance().getDownloadInfo(app, urlB).getId());
    }

    @Test
    public void failuresEndInStatusMinusOne() throws Exception {
        serveFiles();
        Downloader downloader = Downloader.getInstance(app);
        String missing = server.url("/missing").toString();
        String unreachable = server.url("/gone").toString();
        String served = server.url("/a.bin").toString();
        File file = new File(app.getFilesDir(), "missing.bin");
        Recorder notFound = new Recorder();
        downloader.download(missing, file.getPath(), "com.example", notFound);
        startRequestedService();
        // A 404 ends in -1, leaves no file behind, and the stored record does not count as
        // finished.
        assertEquals(-1, notFound.awaitEnd());
        assertFalse(file.exists());
        assertFalse(downloader.isFinished(downloader.getDownloadInfo(missing, file.getPath())));

        // With the server down, the next request cannot connect; no service is started again, and
        // the download still ends in -1.
        server.shutdown();
        Recorder gone = new Recorder();
        downloader.download(unreachable, file.getPath(), "com.example", gone);
        assertEquals(-1, gone.awaitEnd());

        Recorder nothing = new Recorder();
        // An empty package name makes download return 0, report no status and store no record.
        assertEquals(0, downloader.download(served, file.getPath(), "", nothing));
        assertTrue(nothing.statuses.isEmpty());
        assertNull(downloader.getDownloadInfo(served, file.getPath()));
    }
}
