/*
 * Exercises DownloadCacheManager under Robolectric by writing tasks and segments with one manager
 * and reading them back with a newly built one, so each fresh instance shows what reached the
 * shared store. The tests cover lookups by id, tag, URL and path, the getters that depend on
 * status, replacing and removing segments, how gated segment writes stop once a task finishes, and
 * how unfinished tagged tasks are handed to the configured DownloadConfiguration. The task and
 * segment helpers build the fixtures. setUp and tearDown set and reset the static settings in
 * DownloadComponentManager that every manager reads.
 */
package com.ss.android.socialbase.downloader.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadConfiguration;
import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheManagerTest {

    @Before
    public void setUp() {
        // The managers built in each test need an application context to reach their store, so it
        // is set before any of them exists.
        DownloadComponentManager.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // These settings are static on DownloadComponentManager, so without a reset a test that
        // turns on the sync service or installs a configuration would carry it into the next test.
        DownloadComponentManager.setUseSyncService(false);
        DownloadComponentManager.setDownloadConfiguration(null);
    }

    private static DownloadTask task(int id, String tag, int status) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl("http://files.test/" + id);
        task.setSavePath("/data/" + id);
        task.setTag(tag);
        task.setStatus(status);
        return task;
    }

    /**
     * Builds a segment of taskId at position index with the given downloaded count, the value the
     * tests later read back.
     */
    private static DownloadSegment segment(int taskId, int index, long downloaded) {
        DownloadSegment segment = new DownloadSegment();
        segment.setTaskId(taskId);
        segment.setSegmentIndex(index);
        segment.setDownloaded(downloaded);
        return segment;
    }

    @Test
    public void aSecondManagerFindsWhatTheFirstStored() {
        // Round 1 stores task 1 and round 2 stores task 2 in the same store, so the reads in round
        // 2 also see round 1's data.
        for (int id = 1; id <= 2; id++) {
            // The first round writes straight to the store, the second through the sync service.
            DownloadComponentManager.setUseSyncService(id == 2);
            DownloadCacheManager first = new DownloadCacheManager();
            DownloadTask stored = task(id, "games", 1);
            stored.putExtra("channel", "beta");
            first.saveTask(stored);
            first.insertSegment(segment(id, 0, 10));

            DownloadCacheManager second = new DownloadCacheManager();
            // A newly made manager is expected to be ready at once, with what the first manager
            // stored already loaded.
            assertTrue(second.isCacheReady());
            DownloadTask found = second.getTaskInfo(id);
            // The found task must be a separate object read back from storage, not the one the
            // first manager held, which is why its extra value is checked as well.
            assertNotSame(stored, found);
            assertEquals("beta", found.getExtra("channel"));
            // In round 2 both tasks carry the tag "games", so index id - 1 expects them back in id
            // order, with task 1 at 0 and task 2 at 1.
            assertEquals(id, second.getTasksByTag("games").get(id - 1).getId());
            assertEquals(id, second.getTasksByUrl(stored.getUrl()).get(0).getId());
            assertEquals(id, second.getTasksByPath(stored.getSavePath()).get(0).getId());
            assertEquals(10, second.getSegments(id).get(0).getDownloaded());
        }
        // Round 2 turned the sync service on, so the provider is expected to have one to return.
        assertNotNull(SyncServiceProvider.getSyncService(false));
    }

    @Test
    public void lookupsFollowStatusAndAreStored() {
        DownloadCacheManager cache = new DownloadCacheManager();
        cache.saveTask(task(1, "a", 1));
        cache.saveTask(task(2, "b", -1));
        cache.saveTask(task(3, "a", -3));
        // Tasks 1 and 3 carry tag "a" and task 2 does not, so the tag lookup returns two tasks
        // whatever their status.
        assertEquals(2, cache.getTasksByTag("a").size());
        assertTrue(cache.getTasksByUrl("http://files.test/9").isEmpty());

        // Only status 1 passes the active lookup here, and among these tasks only status -3 passes
        // the completed lookup; status -1 passes neither.
        assertNotNull(cache.getActiveTask(1));
        assertNull(cache.getActiveTask(2));
        assertNull(cache.getActiveTask(3));
        assertNull(cache.getCompletedTask(1));
        assertNotNull(cache.getCompletedTask(3));

        DownloadTask copy = cache.getTaskCopy(1);
        assertNotSame(cache.getTaskInfo(1), copy);
        assertEquals("http://files.test/1", copy.getUrl());

        // getTaskByKey sets the chunk count to 4 and stores the extra "k" = "v" on task 1, which
        // the reopened manager reads back below.
        DownloadTask keyed = cache.getTaskByKey(1, 4, "k", "v");
        assertEquals(4, keyed.getChunkCount());
        assertEquals(5, cache.getTaskLocal(1, 5).getChunkCount());
        // Cancelling sets status -4, which takes task 1 out of the active lookup.
        assertEquals(-4, cache.cancelTaskById(1, 5).getStatus());
        assertNull(cache.getActiveTask(1));
        assertEquals(-3, cache.finishTaskById(2, 1).getStatus());

        // A new manager reads the store, so these checks show the cancel, the finish and the extra
        // were written through and not only held in memory.
        DownloadCacheManager reopened = new DownloadCacheManager();
        assertEquals(-4, reopened.getTaskInfo(1).getStatus());
        assertEquals("v", reopened.getTaskInfo(1).getExtra("k"));
        assertEquals(-3, reopened.getTaskInfo(2).getStatus());

        // deleteTask reports whether anything was removed: true the first time, false once task 2
        // is gone.
        assertTrue(cache.deleteTask(2));
        assertFalse(cache.deleteTask(2));
        assertNull(new DownloadCacheManager().getTaskInfo(2));
        cache.insertSegment(segment(3, 0, 1));
        assertTrue(cache.clearTaskData(3));
        // After clearing, segments come back as null, not as an empty list.
        assertNull(cache.getSegments(3));
        cache.clearAllData();
        assertNull(cache.getTaskInfo(1));
        // clearAllData empties the store too, since a fresh manager no longer finds task 1.
        assertNull(new DownloadCacheManager().getTaskInfo(1));
    }

    @Test
    public void segmentsAreReplacedUpdatedAndRemoved() {
        DownloadCacheManager cache = new DownloadCacheManager();
        cache.saveTask(task(5, "a", 1));
        cache.insertSegment(segment(5, 0, 0));
        cache.insertSegment(segment(5, 1, 0));
        // A second insert at index 1 replaces the earlier segment, so the count stays at 2 and
        // index 1 now holds 7.
        cache.insertSegment(segment(5, 1, 7));
        assertEquals(2, cache.getSegments(5).size());
        assertEquals(7, cache.getSegments(5).get(1).getDownloaded());
        cache.updateSegmentProgress(5, 0, 3);
        assertEquals(3, cache.getSegments(5).get(0).getDownloaded());
        // getTaskByIds matches on task id and segment index: index 1 exists, index 2 does not yet.
        assertNotNull(cache.getTaskByIds(5, 1));
        assertNull(cache.getTaskByIds(5, 2));

        // updateSegments swaps the whole list, so both old segments go and the single index-2
        // segment comes first.
        cache.updateSegments(5, Collections.singletonList(segment(5, 2, 9)));
        assertEquals(2, cache.getSegments(5).get(0).getSegmentIndex());
        // A fresh manager sees the same single segment, so the replacement reached the store.
        List<DownloadSegment> stored = new DownloadCacheManager().getSegments(5);
        assertEquals(1, stored.size());
        assertEquals(9, stored.get(0).getDownloaded());
        cache.removeSegments(5);
        assertNull(cache.getSegments(5));
    }

    @Test
    public void aFinishedTaskStopsTakingGatedWritesHoweverOftenItWasFetched() {
        DownloadCacheManager cache = new DownloadCacheManager();
        cache.saveTask(task(21, "a", 1));
        cache.insertSegment(segment(21, 0, 0));
        // Task 21 is fetched twice, so the finish below must stop writes even after two fetches.
        cache.getTask(21);
        cache.getTask(21);
        // Runs both queued syncs on the cache thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("DefaultDownloadCache")) {
                shadowOf(looper).idleFor(Duration.ofMillis(10));
            }
        }
        // Before the finish, progress writes reach the store, as a fresh manager reads 4.
        cache.updateSegmentProgress(21, 0, 4);
        assertEquals(4, new DownloadCacheManager().getSegments(21).get(0).getDownloaded());

        // Once the task is finished, the update to 6 is not written, so the store still holds 4.
        cache.finishTaskById(21, 1);
        cache.updateSegmentProgress(21, 0, 6);
        assertEquals(4, new DownloadCacheManager().getSegments(21).get(0).getDownloaded());
    }

    @Test
    public void unfinishedTasksOfConfiguredTagsGoBackToTheApp() throws Exception {
        Set<Integer> handed = Collections.synchronizedSet(new HashSet<>());
        // Both managers below hold the tasks, so each hands them on once.
        CountDownLatch called = new CountDownLatch(2);
        // getTags returns this same list, and set changes its entry in place, so the later switch
        // to "none" changes what the manager filters on.
        List<String> tags = Arrays.asList("games");
        DownloadComponentManager.setDownloadConfiguration(new DownloadConfiguration() {
            @Override
            public List<String> getTags() {
                return tags;
            }

            @Override
            public void processTasks(List<DownloadTask> tasks) {
                for (DownloadTask task : tasks) {
                    handed.add(task.getId());
                }
                called.countDown();
            }
        });
        DownloadCacheManager first = new DownloadCacheManager();
        first.saveTask(task(11, "games", 1));
        first.saveTask(task(12, "games", -1));
        first.saveTask(task(13, "games", -2));
        first.saveTask(task(14, "games", -3));
        first.saveTask(task(15, "other", 1));

        DownloadCacheManager loaded = new DownloadCacheManager();
        // Idles the main looper for up to a second so that work posted there can run before the
        // test waits on the latch.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // Only tasks tagged "games" with status 1 or -1 are handed on; statuses -2 and -3 and the
        // "other" tag are left out.
        assertEquals(new HashSet<>(Arrays.asList(11, 12)), handed);

        handed.clear();
        // With the configured tag switched to "none", no loaded task matches, so handleTasks hands
        // no task on.
        tags.set(0, "none");
        loaded.handleTasks();
        assertTrue(handed.isEmpty());
    }
}
