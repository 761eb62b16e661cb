/*
 * Contract for the shared task and segment store that DownloadComponentManager supplies as a
 * DownloadCacheManager. Tasks returned here double as DownloadInfo records for Downloader and
 * AppDownloader. MemoryDownloadCache has methods with most of these names and signatures.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

/**
 * 下载任务与分片的缓存
 */
public interface DownloadCache {

    DownloadTask getTask(int id);

    void init();

    DownloadTask getTaskInfo(int downloadId);

    List<DownloadTask> getTasksByTag(String tag);

    /**
     * Downloader and AppDownloader use this result without a null check.
     */
    List<DownloadTask> getTasksByUrl(String url);

    List<DownloadTask> getTasksByPath(String path);

    List<DownloadSegment> getSegments(int downloadId);

    void removeSegments(int downloadId);

    void insertSegment(DownloadSegment segmentCache);

    void updateSegment(DownloadSegment segmentCache);

    void updateSegmentProgress(int downloadId, int segmentIndex, long downloaded);

    void updateSegmentOffset(int downloadId, int segmentIndex, int threadIndex, long startOffset);

    void updateTaskStatus(int downloadId, int segmentIndex, int status, int threadIndex);

    DownloadTask getTaskByIds(int downloadId, int segmentIndex);

    /**
     * Downloader.download calls this with a status-1 task before transfer, and transfer calls it
     * again after the final status is set.
     */
    boolean saveTask(DownloadTask taskInfo);

    boolean deleteTask(int downloadId);

    boolean clearTaskData(int downloadId);

    void clearAllData();

    DownloadTask getTaskByKey(int downloadId, long chunkCount, String key, String value);

    DownloadTask getTaskLocal(int downloadId, long chunkCount);

    DownloadTask removeTaskById(int downloadId, long chunkCount);

    DownloadTask getTaskCopy(int downloadId);

    DownloadTask cancelTaskById(int downloadId, long chunkCount);

    DownloadTask finishTaskById(int downloadId, long chunkCount);

    DownloadTask getActiveTask(int id);

    DownloadTask getCompletedTask(int id);

    boolean isCacheReady();

    /**
     * Called by Downloader.transfer after each buffer is written, so once per read.
     */
    void updateTaskOnly(DownloadTask info);

    void updateSegments(int taskId, List<DownloadSegment> segments);
}
