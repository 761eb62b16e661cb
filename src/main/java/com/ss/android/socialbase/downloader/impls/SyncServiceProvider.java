/*
 * Holds one lazily created DatabaseDownloadCache for all callers; getSyncService(false) only
 * reports it and gives null until some caller has passed true.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.db.DatabaseDownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadCacheSyncService;

/**
 * 同步服务提供者：写入落在同一个数据库
 */
public class SyncServiceProvider {

    private static DownloadCacheSyncService syncService;

    /**
     * synchronized so two first callers passing true cannot build two instances.
     */
    public static synchronized DownloadCacheSyncService getSyncService(boolean create) {
        if (syncService == null && create) {
            syncService = new DatabaseDownloadCache();
        }
        return syncService;
    }
}
