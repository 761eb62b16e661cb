/*
 * Singleton that looks up the cached download record for a URL through the shared DownloadCache.
 */
package com.ss.android.socialbase.appdownloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

public class AppDownloader {

    private static final AppDownloader INSTANCE = new AppDownloader();

    public static AppDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * 该地址的第一个缓存任务，没有时为 null
     */
    public DownloadInfo getDownloadInfo(Context context, String url) {
        // Called only to store the application context in DownloadComponentManager; the instance
        // is discarded.
        Downloader.getInstance(context);
        List<DownloadTask> tasks = DownloadComponentManager.getDownloadCache().getTasksByUrl(url);
        // The first task is returned as its DownloadInfo; an empty list gives null.
        return tasks.isEmpty() ? null : tasks.get(0);
    }
}
