/*
 * Write-side operations for persisting cache changes; DatabaseDownloadCache implements each one
 * with SQLite statements.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

/**
 * 缓存写入的同步服务
 */
public interface DownloadCacheSyncService {

    void updateTask(DownloadTask task);

    /**
     * DatabaseDownloadCache removes only the task row here; clearTaskData also removes segments.
     */
    void deleteTask(int downloadId);

    void clearTaskData(int downloadId);

    void clearAllData();

    void removeSegments(int downloadId);

    void insertSegment(DownloadSegment segment);

    void updateSegmentProgress(int downloadId, int segmentIndex, long downloaded);

    void updateSegmentOffset(int downloadId, int segmentIndex, int threadIndex, long startOffset);

    /**
     * DatabaseDownloadCache applies this to one segment row's status and threadIndex.
     */
    void updateTaskStatus(int downloadId, int segmentIndex, int status, int threadIndex);

    void syncSegments(int downloadId, List<DownloadSegment> segments);
}
