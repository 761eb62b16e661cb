/*
 * Robolectric tests of DownloadControllerImpl against a MockWebServer. A refresh reports either
 * idle or a record chosen from the shared download cache and the file on disk, and performAction
 * starts a real download through DownloadService. Robolectric does not start requested services
 * itself, so await pumps the main looper and starts any service the library asked for. The store
 * helper saves records under the id TaskHashCalculator gives for the URL and package, so a
 * controller built with the same values finds them.
 */
package com.ss.android.downloadlib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ss.android.download.api.model.DownloadConfig;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.impls.TaskHashCalculator;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    /**
     * Used both in each DownloadConfig and in the id hash in store, so stored tasks and
     * controllers agree on ids.
     */
    private static final String PACKAGE = "com.example.app";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // One server per test instance, shut down after each test.
        server.shutdown();
    }

    /** Hears what a controller tells its status listeners. */
    static class Listener implements DownloadStatusListener {
        /**
         * Copy-on-write lists so the test thread can read them while callbacks append.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<DownloadInfo> records = new CopyOnWriteArrayList<>();
        /**
         * volatile so the polling in await sees each new count.
         */
        volatile int idles;

        @Override
        public void onIdle() {
            idles++;
        }

        @Override
        public void onStatusChanged(DownloadInfo info) {
            statuses.add(info.getStatus());
            records.add(info);
        }
    }

    /** Runs the main looper, and starts the download service when asked, until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, roughly ten seconds, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Each round starts at most one requested service, then runs the pending main-looper
            // tasks.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Does the system's part: creates the service with the requested intent and
                // delivers one start command.
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a fresh controller with one listener, refreshes it, and returns once it has heard
     * either idle or a status.
     */
    private Listener refreshed(DownloadConfig model) throws InterruptedException {
        Listener listener = new Listener();
        DownloadControllerImpl controller = new DownloadControllerImpl(app);
        controller.setDownloadInfo(model).addListener(1, listener);
        controller.refresh(true);
        // Either signal ends the wait, so callers check which of the two arrived.
        await(() -> listener.idles + listener.statuses.size() > 0);
        return listener;
    }

    /**
     * Writes a task straight into the shared cache under the id a controller computes for this URL
     * and PACKAGE, with no request to the server.
     */
    private static DownloadTask store(String url, String path, int status) {
        DownloadTask task = new DownloadTask();
        task.setId(new TaskHashCalculator().computeTaskHash(url, PACKAGE));
        task.setUrl(url);
        task.setSavePath(path);
        task.setStatus(status);
        DownloadComponentManager.getDownloadCache().saveTask(task);
        return task;
    }

    @Test
    public void findsAStoredDownloadThenStartsANewOne() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Each response is held on the latch for up to ten seconds, so the controller can
                // be checked while its download is still in flight.
                release.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("fresh");
            }
        });
        String url = server.url("/app.apk").toString();
        File file = new File(app.getFilesDir(), "app.apk");
        // The file exists with "old" content, so the stored -3 record is used by the refresh and
        // the later download has to overwrite it.
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Downloader.getInstance(app);
        DownloadTask stored = store(url, file.getPath(), -3);

        Listener listener = new Listener();
        List<DownloadInfo> told = new CopyOnWriteArrayList<>();
        List<Integer> actions = new CopyOnWriteArrayList<>();
        DownloadControllerImpl controller = new DownloadControllerImpl(app);
        controller.setDownloadInfo(new DownloadConfig(url, file.getPath(), PACKAGE)).addListener(1, listener);
        // Collects each record given to the ad listener; the last one must carry the stored id.
        controller.setAdListener(told::add);
        // Records each action and approves it at once, so performAction(2) goes straight on to the
        // download.
        controller.setCallback((action, config, callback) -> {
            actions.add(action);
            callback.onSuccess();
        });
        controller.refresh(true);
        await(() -> !listener.statuses.isEmpty());
        // The first status is the stored record's -3, found before any request reaches the server.
        assertEquals(-3, (int) listener.statuses.get(0));
        assertEquals(stored.getId(), controller.getId());
        assertEquals(stored.getId(), told.get(told.size() - 1).getId());

        // Action 2 on that record starts a new download: the controller turns active and keeps the
        // stored id.
        assertTrue(controller.performAction(2));
        assertEquals(2, (int) actions.get(0));
        assertTrue(controller.isActive());
        assertEquals(stored.getId(), controller.getId());
        // Opening the latch lets the server send "fresh"; the wait then needs a final -3 and an
        // inactive controller.
        release.countDown();
        await(() -> listener.statuses.get(listener.statuses.size() - 1) == -3 && !controller.isActive());
        // Between the two -3 statuses the download reported 1.
        assertEquals(1, (int) listener.statuses.get(1));
        // The listener that the refresh attached is not attached a second time by the download.
        assertEquals(2, Collections.frequency(listener.statuses, -3));
        // The old content is replaced by the served body.
        assertEquals("fresh", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refreshTellsIdleOrTheRecordByWhatIsStored() throws Exception {
        String url = server.url("/game.apk").toString();
        File file = new File(app.getFilesDir(), "game.apk");
        DownloadConfig model = new DownloadConfig(url, file.getPath(), PACKAGE);
        Downloader.getInstance(app);

        // Nothing stored and no file, and a model without a URL: idle.
        assertEquals(1, refreshed(model).idles);
        assertEquals(1, refreshed(new DownloadConfig("", file.getPath(), PACKAGE)).idles);
        // A finished record whose file is gone is not used.
        store(url, file.getPath(), -3);
        assertEquals(1, refreshed(model).idles);
        // A file with no record: a placeholder record marked -3.
        Files.write(file.toPath(), new byte[] {1});
        // A different URL, so no stored record matches, while a file already sits at the path.
        DownloadInfo placeholder = refreshed(new DownloadConfig(server.url("/other.apk").toString(), file.getPath(), PACKAGE)).records.get(0);
        assertEquals(-3, placeholder.getStatus());
        // The placeholder carries id 0, not a computed hash.
        assertEquals(0, placeholder.getId());

        // An unfinished record is kept; once the controller's record failed, the next refresh drops it
        // but still tells the listeners.
        file.delete();
        // With the file gone, a -2 record is still picked up by the refresh and gives the
        // controller a nonzero id.
        store(url, file.getPath(), -2);
        Listener listener = new Listener();
        DownloadControllerImpl controller = new DownloadControllerImpl(app);
        controller.setDownloadInfo(model).addListener(1, listener);
        controller.refresh(true);
        await(() -> listener.statuses.size() == 1);
        assertTrue(controller.getId() != 0);
        // The new status reaches the listener at once, with no looper pumping, so the second
        // status can be checked right away.
        controller.setStatus(-1);
        assertEquals(-1, (int) listener.statuses.get(1));
        controller.refresh(true);
        // The third status comes from the refresh that drops the record, after which getId is 0.
        await(() -> listener.statuses.size() == 3);
        assertEquals(0, controller.getId());
        // A controller with no config set refuses action 1.
        assertFalse(new DownloadControllerImpl(app).performAction(1));
    }

    @Test
    public void withoutCallbackTheDownloadStartsAtOnceUntilReleased() throws Exception {
        // Responses are served in order: the controller's download gets the first body, the later
        // direct download the second.
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        String url = server.url("/tool.apk").toString();
        File file = new File(app.getFilesDir(), "tool.apk");
        Listener listener = new Listener();
        DownloadControllerImpl controller = new DownloadControllerImpl(app);
        controller.setDownloadInfo(new DownloadConfig(url, file.getPath(), PACKAGE)).addListener(1, listener);

        // With no callback set, action 1 starts at once and the listener hears 1 before the call
        // returns.
        assertTrue(controller.performAction(1));
        assertEquals(1, (int) listener.statuses.get(0));
        // A second action 1 while the first download is running returns false.
        assertFalse(controller.performAction(1));
        await(() -> listener.statuses.contains(-3));

        controller.release();
        // The count heard so far; after release the controller's listener must hear nothing more.
        int heard = listener.statuses.size();
        CountDownLatch ended = new CountDownLatch(1);
        // Downloads the same URL and path straight through Downloader, with a separate listener.
        Downloader.getInstance(app).download(url, file.getPath(), PACKAGE, info -> {
            if (info.getStatus() == -3) {
                ended.countDown();
            }
        });
        await(() -> ended.getCount() == 0);
        // An unchanged count shows release detached the controller's listener.
        assertEquals(heard, listener.statuses.size());
        // The second queued body has overwritten the first.
        assertEquals("second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
