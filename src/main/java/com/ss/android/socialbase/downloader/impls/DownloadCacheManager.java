/*
 * Keeps download tasks and their segments in an in-memory cache and mirrors changes to a
 * persistent store. The store is a sync service when DownloadUtils.useSyncService() holds and one
 * is returned, and the database cache otherwise. At construction the database cache is asked to
 * load into the memory maps; its callback marks the cache ready and, after a delay, passes the
 * loaded tasks with configured tags to the download configuration. Reads come from memory and may
 * write the task back; getTask also queues the id to a background handler thread, which persists
 * the task and its segments and then adds the id to syncedTaskIds. Several writes reach the store
 * only for ids in that set, and remove, cancel and finish take the id out again after waiting for
 * any sync of it running on that thread.
 */
package com.ss.android.socialbase.downloader.impls;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.FileCheckStatus;
import com.ss.android.socialbase.downloader.db.DatabaseDownloadCache;
import com.ss.android.socialbase.downloader.db.InitCallback;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadCacheSyncService;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadConfiguration;
import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.thread.CallbackHandler;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * 默认缓存管理器实现
 * 组合内存缓存与数据库缓存
 */
public class DownloadCacheManager implements Handler.Callback, DownloadCache {

    // ==================== 成员变量 ====================

    /**
     * 内存缓存组件
     */
    private final MemoryDownloadCache memoryCache;

    /**
     * 数据库缓存组件
     */
    private final DatabaseDownloadCache dbCache;

    /**
     * 已由缓存线程同步过的任务ID
     */
    private final Set<Integer> syncedTaskIds =
            Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * 初始化状态标记
     */
    private volatile boolean isInitialized = false;

    /**
     * 缓存线程正在同步的任务ID
     */
    private final AtomicInteger syncingTaskId = new AtomicInteger();

    /**
     * Created lazily by ensureThreadHandler. Its messages carry a task id as what, except 100,
     * which only wakes a caller parked in waitClose.
     */
    private Handler threadHandler;

    /**
     * The callers parked in waitClose. handleMessage unparks and removes them in its finally
     * block.
     */
    private final Queue<Thread> waitingThreads = new ConcurrentLinkedQueue<>();

    // ==================== 构造方法 ====================

    public DownloadCacheManager() {
        // 创建内存缓存和数据库缓存
        this.memoryCache = new MemoryDownloadCache();
        this.dbCache = new DatabaseDownloadCache();

        // 其他初始化逻辑
        this.statusReceiver = new CallbackHandler.MessageListener() {
            @Override
            public void onMessage(Message msg) {
                // Only message 1, posted by done(), starts the tag scan. The work goes to the
                // shared executor so the scan and processTasks run off the main thread, and any
                // exception is printed rather than thrown there.
                if (msg.what == 1) {
                    DownloadComponentManager.getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handleTasks();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        // The main-looper handler is built before init() because init's load callback calls
        // done(), which posts to it; if that callback ran first, the handler would still be null.
        handler = new CallbackHandler(Looper.getMainLooper(), statusReceiver);
        init();
    }

    /**
     * 获取内存缓存组件
     */
    public MemoryDownloadCache getMemoryCache() {
        // Returns the live field, not a copy, so writes made through it skip the store routing and
        // the syncedTaskIds gating done here.
        return memoryCache;
    }

    /**
     * 获取数据库缓存组件
     */
    public DatabaseDownloadCache getDbCache() {
        // Writes made directly on this component bypass the sync service even when
        // useSyncService() holds.
        return dbCache;
    }

    /**
     * Starts the background HandlerThread on first use. The null check is repeated under the class
     * lock so that callers racing past the first check create only one thread and handler. This
     * object is the handler's callback, so each message reaches handleMessage on that thread.
     */
    private void ensureThreadHandler() {
        if (threadHandler == null) {
            synchronized (DownloadCacheManager.class) {
                if (threadHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("DefaultDownloadCache");
                    handlerThread.start();
                    threadHandler = new Handler(handlerThread.getLooper(), this);
                }
            }
        }
    }

    /**
     * 根据任务ID获取任务并同步到数据库
     *
     * @param id 任务ID
     * @return 下载任务对象
     */
    @Override
    public DownloadTask getTask(int id) {
        DownloadTask downloadTask = memoryCache.getTask(id);
        // refresh uses remote=true, so a found task is written at once whether or not its id is
        // synced. A null result writes nothing, but the delayed sync below is still queued for the
        // id.
        refresh(downloadTask);
        ensureThreadHandler();
        if (threadHandler != null) {
            // Persists this task on the cache thread after 5 ms. Once that runs, the id joins
            // syncedTaskIds, which opens the gated store writes for it. waitClose drops such
            // pending messages.
            threadHandler.sendEmptyMessageDelayed(id, 5);
        }
        return downloadTask;
    }

    // ==================== 初始化方法 ====================

    /**
     * 初始化缓存
     */
    @Override
    public void init() {
        // 更新缓存状态
        DownloadComponentManager.setCacheStatus(FileCheckStatus.INVALID_FILE_NO_EXIST);

        // 初始化数据库缓存，完成后回调
        dbCache.loadAll(
                memoryCache.getTaskMap(),
                memoryCache.getSegmentMap(),
                new InitCallback() {
                    @Override
                    public void onInitFinished() {
                        // Volatile write, so isCacheReady and handleTasks on other threads see the
                        // cache as ready once the load callback has run.
                        isInitialized = true;
                        // 初始化完成后延迟处理任务
                        done();
                        // The status moves from INVALID_FILE_NO_EXIST to INVALID_FILE_MD5_EMPTY
                        // only after the flag is set and the tag scan is scheduled.
                        DownloadComponentManager.setCacheStatus(FileCheckStatus.INVALID_FILE_MD5_EMPTY);
                    }
                });
    }

    /**
     * 初始化完成后延迟发送消息，以处理已加载的任务
     */
    public void done() {
        // The tag scan is delayed by 1000 ms on Android 6.0 (API 23) and later, and by 5000 ms on
        // older versions. Both branches post message 1 to the main-looper handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, 1000);
        } else {
            Message message = handler.obtainMessage(1);
            handler.sendMessageDelayed(message, 5000);
        }
    }

    // ==================== 任务查询方法 ====================

    /**
     * 根据任务ID获取任务（不更新数据库）
     *
     * @param downloadId 任务ID
     * @return 下载任务对象
     */
    @Override
    public DownloadTask getTaskInfo(int downloadId) {
        // Memory lookup only: unlike getTask, no store write and no delayed sync.
        return memoryCache.getTaskInfo(downloadId);
    }


    /**
     * 根据标签获取任务
     *
     * @param tag 任务标签
     * @return 任务列表
     */
    @Override
    public List<DownloadTask> getTasksByTag(String tag) {
        // 直接调用内存缓存的方法
        return memoryCache.getTasksByTag(tag);
    }

    /**
     * 根据URL获取任务
     *
     * @param url 下载地址
     * @return 任务列表
     */
    @Override
    public List<DownloadTask> getTasksByUrl(String url) {
        // 直接调用内存缓存的方法
        return memoryCache.getTasksByUrl(url);
    }

    /**
     * 根据文件路径获取任务
     *
     * @param path 文件路径
     * @return 任务列表
     */
    @Override
    public List<DownloadTask> getTasksByPath(String path) {
        // 直接调用内存缓存的方法
        return memoryCache.getTasksByPath(path);
    }

    // ==================== 分片查询方法 ====================

    /**
     * 根据任务ID获取分片列表
     *
     * @param downloadId 任务ID
     * @return 分块缓存列表
     */
    @Override
    public List<DownloadSegment> getSegments(int downloadId) {
        // 直接调用内存缓存的方法
        return memoryCache.getSegments(downloadId);
    }

    /**
     * 删除分片缓存
     *
     * @param downloadId 任务ID
     */
    @Override
    public void removeSegments(int downloadId) {
        // 更新内存缓存
        memoryCache.removeSegments(downloadId);
        // 更新数据库缓存
        if (isTaskSynced(downloadId)) {
            // Store routing used by the writes that follow: with useSyncService() true, the sync
            // service from getSyncService(true) takes the write, falling back to dbCache when that
            // returns null; otherwise dbCache takes it directly. Here memory is cleared first
            // regardless, and the store loses the segments only for ids already in syncedTaskIds.
            if (DownloadUtils.useSyncService()) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.removeSegments(downloadId);
                } else {
                    dbCache.removeSegments(downloadId);
                }
            } else {
                dbCache.removeSegments(downloadId);
            }
        }
    }

    /**
     * 插入分块缓存
     *
     * @param segmentCache 分块缓存对象
     */
    @Override
    public void insertSegment(DownloadSegment segmentCache) {
        // 更新内存缓存
        memoryCache.insertSegment(segmentCache);
        // 更新数据库缓存
        if (DownloadUtils.useSyncService()) {
            // Insertion is not gated by syncedTaskIds, so the store receives every inserted
            // segment.
            DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
            if (downloadCacheSyncService != null) {
                downloadCacheSyncService.insertSegment(segmentCache);
            } else {
                dbCache.insertSegment(segmentCache);
            }
        } else {
            dbCache.insertSegment(segmentCache);
        }
    }

    /**
     * 更新分块缓存
     *
     * @param segmentCache 分块缓存对象
     */
    @Override
    public void updateSegment(DownloadSegment segmentCache) {
        // 更新数据库缓存
        if (DownloadUtils.useSyncService()) {
            // Writes the segment to the store only, through the same insertSegment call that
            // insertion uses, without touching memory or checking syncedTaskIds.
            DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
            if (downloadCacheSyncService != null) {
                downloadCacheSyncService.insertSegment(segmentCache);
            } else {
                dbCache.insertSegment(segmentCache);
            }
        } else {
            dbCache.insertSegment(segmentCache);
        }
    }

    /**
     * 更新分块下载进度
     *
     * @param downloadId   任务ID
     * @param segmentIndex 分块索引
     * @param downloaded   已下载字节数
     */
    @Override
    public void updateSegmentProgress(int downloadId, int segmentIndex, long downloaded) {
        // 更新内存缓存
        memoryCache.updateSegmentProgress(downloadId, segmentIndex, downloaded);
        // 更新数据库缓存
        if (isTaskSynced(downloadId)) {
            // Memory always takes the progress. The store takes it only once the task is in
            // syncedTaskIds.
            if (DownloadUtils.useSyncService()) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.updateSegmentProgress(downloadId, segmentIndex, downloaded);
                } else {
                    dbCache.updateSegmentProgress(downloadId, segmentIndex, downloaded);
                }
            } else {
                dbCache.updateSegmentProgress(downloadId, segmentIndex, downloaded);
            }
        }
    }

    /**
     * 更新分块下载偏移量
     *
     * @param downloadId    任务ID
     * @param segmentIndex  分块索引
     * @param threadIndex   线程索引
     * @param startOffset   起始偏移量
     */
    @Override
    public void updateSegmentOffset(int downloadId, int segmentIndex, int threadIndex, long startOffset) {
        // Store-only write: memory gets no offset change here, and the call does nothing for ids
        // not yet in syncedTaskIds.
        if (isTaskSynced(downloadId)) {
            if (DownloadUtils.useSyncService()) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.updateSegmentOffset(downloadId, segmentIndex, threadIndex, startOffset);
                } else {
                    dbCache.updateSegmentOffset(downloadId, segmentIndex, threadIndex, startOffset);
                }
            } else {
                dbCache.updateSegmentOffset(downloadId, segmentIndex, threadIndex, startOffset);
            }
        }
    }

    /**
     * 更新分块状态
     *
     * @param downloadId    任务ID
     * @param segmentIndex  分块索引
     * @param status        分块状态
     * @param threadIndex   线程索引
     */
    @Override
    public void updateTaskStatus(int downloadId, int segmentIndex, int status, int threadIndex) {
        // Not gated by syncedTaskIds, so status is always persisted. Memory is not updated.
        if (DownloadUtils.useSyncService()) {
            DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
            if (downloadCacheSyncService != null) {
                downloadCacheSyncService.updateTaskStatus(downloadId, segmentIndex, status, threadIndex);
            } else {
                dbCache.updateTaskStatus(downloadId, segmentIndex, status, threadIndex);
            }
        } else {
            dbCache.updateTaskStatus(downloadId, segmentIndex, status, threadIndex);
        }
    }

    // ==================== 任务存储方法 ====================

    /**
     * 根据任务ID和片段索引获取任务
     *
     * @param downloadId   任务ID
     * @param segmentIndex 片段索引或线程索引
     * @return 下载任务对象
     */
    @Override
    public DownloadTask getTaskByIds(int downloadId, int segmentIndex) {
        // 调用内存缓存方法
        DownloadTask downloadTask = memoryCache.getTaskByIds(downloadId, segmentIndex);
        // Writes back like getTask but queues no delayed sync, so this read alone never adds the
        // id to syncedTaskIds.
        refresh(downloadTask);
        return downloadTask;
    }

    /**
     * 保存任务信息（有刷新数据库的逻辑）
     *
     * @param taskInfo 下载任务对象
     * @return 是否保存成功
     */
    @Override
    public boolean saveTask(DownloadTask taskInfo) {
        // A null task returns false without touching either layer.
        if (taskInfo == null) {
            return false;
        }

        // 保存到内存缓存
        boolean memSaved = memoryCache.saveTask(taskInfo);

        // 同步到数据库缓存
        refresh(taskInfo);

        // The result reflects only the memory save. The store write in refresh reports nothing
        // back, and under the sync service it always goes through because remote is true.
        return memSaved;
    }

    @Override
    public boolean deleteTask(int downloadId) {

        // 更新数据库缓存
        try {
            // The store is cleared before memory. A SQLiteException from it is printed and
            // swallowed so the memory entry is still removed, and the returned value is memory's.
            if (DownloadUtils.useSyncService()) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.deleteTask(downloadId);
                } else {
                    dbCache.deleteTask(downloadId);
                }
            } else {
                dbCache.deleteTask(downloadId);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // 从内存缓存删除
        return memoryCache.deleteTask(downloadId);

    }
    // ==================== 数据清理方法 ====================

    /**
     * 清理任务数据
     *
     * @param downloadId 任务ID
     * @return 是否清理成功
     */
    @Override
    public boolean clearTaskData(int downloadId) {
        // 删除数据库数据
        if (DownloadUtils.useSyncService()) {
            // Store first, then memory. No exception is caught here, so a store failure propagates
            // before memory is cleared.
            DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
            if (downloadCacheSyncService != null) {
                downloadCacheSyncService.clearTaskData(downloadId);
            } else {
                dbCache.clearTaskData(downloadId);
            }
        } else {
            dbCache.clearTaskData(downloadId);
        }

        // 清理内存缓存
        return memoryCache.clearTaskData(downloadId);
    }

    /**
     * 清空所有数据
     */
    @Override
    public void clearAllData() {

        // The SQLiteException catch surrounds only the memory clear, so errors from the store
        // routing below reach the caller.
        try {

            // 清空内存缓存
            memoryCache.clearAllData();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // 清空数据库缓存
        if (DownloadUtils.useSyncService()) {
            DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
            if (downloadCacheSyncService != null) {
                downloadCacheSyncService.clearAllData();
            } else {
                dbCache.clearAllData();
            }
        } else {
            dbCache.clearAllData();
        }

    }

    // ==================== 其他方法 ====================

    /**
     * 根据键值对获取任务
     *
     * @param downloadId 任务ID
     * @param chunkCount 分片数量
     * @param key        键
     * @param value      值
     * @return 任务对象
     */
    @Override
    public DownloadTask getTaskByKey(int downloadId, long chunkCount, String key, String value) {
        // 调用内存缓存方法
        DownloadTask downloadTask = memoryCache.getTaskByKey(downloadId, chunkCount, key, value);
        refresh(downloadTask);
        return downloadTask;
    }

    /**
     * 获取任务；使用同步服务时仅同步已由缓存线程同步过的任务
     *
     * @param downloadId 任务ID
     * @param chunkCount 分片数量
     * @return 下载任务对象
     */
    @Override
    public DownloadTask getTaskLocal(int downloadId, long chunkCount) {

        // 调用内存缓存方法
        DownloadTask downloadTask = memoryCache.getTaskLocal(downloadId, chunkCount);
        // With remote=false and the sync service in use, the task is written only if its id is in
        // syncedTaskIds; without the sync service the database always gets it.
        refresh(downloadTask, false);
        return downloadTask;
    }

    /**
     * 将任务保存到数据库
     *
     * @param downInfo 下载任务对象
     */
    private void refresh(DownloadTask downInfo) {
        refresh(downInfo, true);
    }

    /**
     * remote 为 true 时总是同步；否则使用同步服务时仅同步已由缓存线程同步过的任务
     */
    private void refresh(DownloadTask downInfo, boolean remote) {
        if (downInfo == null) {
            return;
        }
        if (DownloadUtils.useSyncService()) {
            // Example: with the sync service in use, remote=false and id 7 not in syncedTaskIds,
            // nothing is written. With remote=true, the same call sends updateTask(task) to the
            // service, or saveTask(task) to the database when no service is returned.
            if (remote || isTaskSynced(downInfo.getId())) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.updateTask(downInfo);
                } else {
                    dbCache.saveTask(downInfo);
                }
            }
        } else {
            dbCache.saveTask(downInfo);
        }
    }

    /**
     * 更新任务；若任务未被缓存线程占用则同步到数据库
     *
     * @param downloadId 任务ID
     * @param chunkCount 分片数量
     * @return 下载任务对象
     */
    @Override
    public DownloadTask removeTaskById(int downloadId, long chunkCount) {
        DownloadTask downloadTask = memoryCache.removeTaskById(downloadId, chunkCount);
        // waitClose returns false only after parking while the cache thread synced this id; the
        // removed task is then written once more. When waitClose ran the sync on this thread
        // instead, it returns true and this extra write is skipped.
        if (!waitClose(downloadId)) {
            refresh(downloadTask);
        }
        // The set holds each id once, so this ends the gated store writes for the task.
        syncedTaskIds.remove(downloadId);
        return downloadTask;
    }

    @Override
    public DownloadTask getTaskCopy(int downloadId) {
        DownloadTask downloadTask = memoryCache.getTaskCopy(downloadId);
        refresh(downloadTask);
        return downloadTask;
    }

    @Override
    public DownloadTask cancelTaskById(int downloadId, long chunkCount) {
        DownloadTask downloadTask = memoryCache.cancelTaskById(downloadId, chunkCount);
        // Same sequence as removeTaskById: cancel in memory, wait for or run the sync, then take
        // the id out of syncedTaskIds.
        if (!waitClose(downloadId)) {
            refresh(downloadTask);
        }
        syncedTaskIds.remove(downloadId);
        return downloadTask;
    }

    @Override
    public DownloadTask finishTaskById(int downloadId, long chunkCount) {
        DownloadTask downloadTask = memoryCache.finishTaskById(downloadId, chunkCount);
        // Same wait-then-ungate sequence, applied to the finished task.
        if (!waitClose(downloadId)) {
            refresh(downloadTask);
        }
        syncedTaskIds.remove(downloadId);
        return downloadTask;
    }

    @Override
    public DownloadTask getActiveTask(int id) {
        DownloadTask downloadTask = memoryCache.getActiveTask(id);
        // The write-back happens only for ids in syncedTaskIds. refresh then writes
        // unconditionally because remote is true.
        if (isTaskSynced(id)) {
            refresh(downloadTask);
        }
        return downloadTask;
    }

    @Override
    public DownloadTask getCompletedTask(int id) {
        DownloadTask downloadTask = memoryCache.getCompletedTask(id);
        // Same gate as getActiveTask.
        if (isTaskSynced(id)) {
            refresh(downloadTask);
        }
        return downloadTask;
    }

    @Override
    public boolean isCacheReady() {
        return isInitialized;
    }

    /**
     * 更新任务信息
     *
     * @param info 下载任务对象
     */
    @Override
    public void updateTaskOnly(DownloadTask info) {
        // Updates memory only; nothing reaches the store from this call.
        if (info == null) {
            return;
        }
        // 更新内存缓存
        memoryCache.saveTask(info);
    }

    /**
     * 更新分片缓存
     *
     * @param taskId   任务ID
     * @param segments 分片列表
     */
    @Override
    public void updateSegments(int taskId, List<DownloadSegment> segments) {
        // Null or empty lists leave both layers unchanged.
        if (segments == null || segments.size() == 0) {
            return;
        }
        // 更新内存缓存
        memoryCache.updateSegments(taskId, segments);
        // Calls dbCache directly, so this path bypasses the sync service and the syncedTaskIds
        // gate; isSegmentDbSyncEnabled alone decides whether the database is written.
        if (DownloadUtils.isSegmentDbSyncEnabled()) {
            dbCache.syncSegments(taskId, segments);
        }
    }

    /**
     * 任务是否已由缓存线程同步过
     *
     * @param downloadId 任务ID
     * @return 是否已同步
     */
    private boolean isTaskSynced(int downloadId) {
        // The size check only shortcuts the empty case, and contains gives the same answer. An id
        // enters the set after handleMessage syncs it and leaves it in remove, cancel and finish.
        return syncedTaskIds != null && syncedTaskIds.size() > 0
                && syncedTaskIds.contains(downloadId);
    }

    /**
     * 若缓存线程正在同步该任务则等待其结束，否则立即同步分片
     *
     * @param downloadId 任务ID
     * @return 是否已立即同步
     */
    private boolean waitClose(int downloadId) {
        ensureThreadHandler();
        if (threadHandler != null) {
            // Pending delayed syncs for this id from getTask are dropped first, so none of them
            // can start later and re-add the id to syncedTaskIds.
            threadHandler.removeMessages(downloadId);
        }
        // A sync of this id already running on the cache thread shows in syncingTaskId. The caller
        // then parks until handleMessage's finally unparks it, and reports false.
        if (syncingTaskId.get() == downloadId) {
            waitingThreads.add(Thread.currentThread());
            if (threadHandler != null) {
                // Message 100 guarantees one more handleMessage whose finally unparks this thread,
                // even if the running sync ended before this thread was queued. An unpark issued
                // before park makes park return at once, and park may also return spuriously.
                threadHandler.sendEmptyMessage(100);
            }
            LockSupport.park();
            return false;
        } else {
            // No sync of the id is running, so the task and its memory segments are written on the
            // calling thread; true tells the caller this write already happened.
            syncSegments(downloadId, null);
            return true;
        }
    }

    /**
     * Main-looper listener and handler built in the constructor; done() posts message 1 to them.
     */
    private CallbackHandler.MessageListener statusReceiver;
    private CallbackHandler handler;

    public void handleTasks() {
        // Runs only after the load callback has set isInitialized, and only when a configuration
        // with at least one tag exists; otherwise it returns without work.
        if (!isInitialized) {
            return;
        }
        DownloadConfiguration downloadConfiguration = DownloadComponentManager.getDownloadConfiguration();
        if (downloadConfiguration == null) {
            return;
        }
        List<String> tags = downloadConfiguration.getTags();
        if (tags == null || tags.isEmpty()) {
            return;
        }


        SparseArray<DownloadTask> memTasks = memoryCache.getTaskMap();
        if (memTasks == null) {
            return;
        }
        List<DownloadTask> values = new ArrayList<>();
        // Holds the memory task map's monitor while copying matches into a new list, so
        // processTasks runs after the lock is released.
        synchronized (memTasks) {
            final int capacity = memTasks.size();
            for (int i = 0; i < capacity; i++) {
                int key = memTasks.keyAt(i);
                // Entries under key 0 are skipped, as are tasks whose tag is not in the configured
                // list and tasks with status -3 or -2.
                if (key == 0) {
                    continue;
                }
                final DownloadTask taskInfo = memTasks.get(key);
                if (taskInfo == null || !tags.contains(taskInfo.getTag())) {
                    continue;
                }
                // 跳过状态为 -3 和 -2 的任务
                if (taskInfo.getStatus() == -3 || taskInfo.getStatus() == -2) {
                    continue;
                }
                values.add(taskInfo);
            }
        }


        // processTasks is called only with a non-empty list.
        if (!values.isEmpty()) {
            downloadConfiguration.processTasks(values);

        }
    }

    /**
     * 同步任务及其分片到数据库
     *
     * @param downloadId 下载任务ID
     * @param segments      下载分片列表
     */
    public void syncSegments(int downloadId, List<DownloadSegment> segments) {
        DownloadTask downloadTask;
        try {
            downloadTask = memoryCache.getTaskInfo(downloadId);
            // saveTask writes the task to memory and, with remote=true, to the store. A null task
            // makes saveTask return false, and the segments are still synced.
            saveTask(downloadTask);

            // A null list makes the current memory segments the ones sent; waitClose and
            // handleMessage always pass null.
            if (segments == null) {
                segments = memoryCache.getSegments(downloadId);
            }
            if (DownloadUtils.useSyncService()) {
                DownloadCacheSyncService downloadCacheSyncService = SyncServiceProvider.getSyncService(true);
                if (downloadCacheSyncService != null) {
                    downloadCacheSyncService.syncSegments(downloadId, segments);
                } else {
                    dbCache.syncSegments(downloadId, segments);
                }
            } else {
                dbCache.syncSegments(downloadId, segments);
            }
        } catch (Exception e) {
            // Any exception, including a store failure, is printed and swallowed, so handleMessage
            // still adds the id to syncedTaskIds afterwards.
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        try {
            // Message 100 carries no task. Returning here still runs the finally block, which is
            // its whole effect.
            if (what == 100) {
                return false;
            }

            // Published before the sync, so a waitClose for this id on another thread sees it and
            // parks instead of syncing at the same time.
            syncingTaskId.set(what);
            syncSegments(what, null);
            // The set keeps one entry however many messages were handled for the id.
            syncedTaskIds.add(what);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (what != 100) {
                // Reset to 0 only after task messages; 0 then means no sync is running.
                syncingTaskId.set(0);
            }
            Thread waiting;
            // Every queued thread is unparked, whichever id it was waiting for.
            while ((waiting = waitingThreads.poll()) != null) {
                LockSupport.unpark(waiting);
            }
        }
        // false lets Handler's own handleMessage run as well, which does nothing for a plain
        // Handler.
        return false;
    }

}
