/*
 * Completion hook that DatabaseDownloadCache.loadAll calls after reading both tables.
 */
package com.ss.android.socialbase.downloader.db;

public interface InitCallback {

    void onInitFinished();
}
