/*
 * Starts the download service with a plain startService intent. When the service reports
 * onStartCommand, the handler records that it is running and fires the onServiceStarted hook from
 * BaseDownloadServiceHandler.
 */
package com.ss.android.socialbase.downloader.impls;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ss.android.socialbase.downloader.downloader.BaseDownloadServiceHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.logger.Logger;

/**
 * 服务启动器
 * 负责启动下载服务
 */
public class ServiceStarter extends BaseDownloadServiceHandler {

    private static final String TAG = ServiceStarter.class.getSimpleName();

    @Override
    public void startDownloadService(Context context, final ServiceConnection serviceConnection) {
        try {
            Intent intent = new Intent(context, DownloadService.class);
            // A failure to start that throws is printed and not reported to the caller.
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "onStartCommand");
        }
        
        // The flag is set before onServiceStarted, so code triggered by it already sees the
        // service as started.
        serviceStarted = true;
        onServiceStarted();
    }
}
