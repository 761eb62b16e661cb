/*
 * Android service whose start commands go to the shared handler from DownloadComponentManager;
 * binding is not offered.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：启动命令交给下载服务处理器
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadComponentManager.getDownloadServiceHandler().onStartCommand(intent, flags, startId);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
