/*
 * Static registry for the downloader's shared parts: an OkHttp client, a thread pool, the task
 * cache, the HTTP service and the service handler, each built on first request, plus a few
 * volatile settings. Each lazy getter is synchronized on the class, so concurrent first calls
 * build one instance and later calls return it. The app context held here is null until
 * setAppContext runs, which Downloader.getInstance does on every call.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.impls.DownloadCacheManager;
import com.ss.android.socialbase.downloader.impls.OkHttpDownloadService;
import com.ss.android.socialbase.downloader.impls.ServiceStarter;
import com.ss.android.socialbase.downloader.network.HttpService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * 下载组件的公共部件，按需创建
 */
public class DownloadComponentManager {

    private static volatile Context appContext;
    private static volatile DownloadConfiguration downloadConfiguration;
    private static volatile int cacheStatus;
    /**
     * Defaults: sync service off, segment database sync on.
     */
    private static volatile boolean useSyncService = false;
    private static volatile boolean segmentDbSyncEnabled = true;

    /**
     * Not volatile; read and written only inside the synchronized getters.
     */
    private static OkHttpClient httpClient;
    private static ExecutorService executorService;
    private static DownloadCache downloadCache;
    private static HttpService httpService;
    private static BaseDownloadServiceHandler downloadServiceHandler;

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            // A cached pool starts threads as needed and reuses idle ones, so each Downloader
            // transfer gets a thread without queueing.
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    public static synchronized DownloadCache getDownloadCache() {
        if (downloadCache == null) {
            // The cache is a DownloadCacheManager; AppDownloader and Downloader reach it through
            // this getter.
            downloadCache = new DownloadCacheManager();
        }
        return downloadCache;
    }

    public static synchronized HttpService getHttpService() {
        if (httpService == null) {
            httpService = new OkHttpDownloadService();
        }
        return httpService;
    }

    public static synchronized BaseDownloadServiceHandler getDownloadServiceHandler() {
        if (downloadServiceHandler == null) {
            // ServiceStarter receives startTask calls from Downloader.download and start commands
            // from DownloadService.
            downloadServiceHandler = new ServiceStarter();
        }
        return downloadServiceHandler;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setDownloadConfiguration(DownloadConfiguration configuration) {
        downloadConfiguration = configuration;
    }

    public static DownloadConfiguration getDownloadConfiguration() {
        return downloadConfiguration;
    }

    public static void setCacheStatus(int status) {
        cacheStatus = status;
    }

    public static void setUseSyncService(boolean use) {
        useSyncService = use;
    }

    public static boolean isUseSyncService() {
        return useSyncService;
    }

    public static void setSegmentDbSyncEnabled(boolean enabled) {
        segmentDbSyncEnabled = enabled;
    }

    public static boolean isSegmentDbSyncEnabled() {
        return segmentDbSyncEnabled;
    }
}
