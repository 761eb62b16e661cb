/*
 * Runs download work on the shared executor once the download service is up, holding it in a list
 * until then. startTask queues while serviceStarted is false and asks the subclass to start the
 * service; onServiceStarted drains the queue onto the executor.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载服务处理器：服务启动前保留任务，启动后在线程池中运行
 */
public abstract class BaseDownloadServiceHandler {

    protected volatile boolean serviceStarted;

    private final List<Runnable> pendingTasks = new ArrayList<>();

    public abstract void startDownloadService(Context context, ServiceConnection serviceConnection);

    public abstract void onStartCommand(Intent intent, int flags, int startId);

    public void startTask(Runnable task) {
        synchronized (pendingTasks) {
            // Each call made before the start asks for the service again.
            if (!serviceStarted) {
                pendingTasks.add(task);
                startDownloadService(DownloadComponentManager.getAppContext(), null);
                return;
            }
        }
        DownloadComponentManager.getExecutorService().execute(task);
    }

    protected void onServiceStarted() {
        List<Runnable> tasks;
        synchronized (pendingTasks) {
            // Copied and cleared under the lock, then executed outside it, so startTask is not
            // blocked during the handoff.
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            DownloadComponentManager.getExecutorService().execute(task);
        }
    }
}
