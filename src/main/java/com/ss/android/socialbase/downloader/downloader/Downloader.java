/*
 * Starts downloads and reports their progress to listeners kept per task id. download builds a
 * task with status 1, saves it to the shared cache, notifies listeners and hands transfer to the
 * service handler, which may hold it until the service starts. transfer streams the HTTP body into
 * the save path, updating the cache and notifying after each buffer, then sets -3 on success or -1
 * on any exception, saves again and notifies once more.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.impls.TaskHashCalculator;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.network.HttpConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 下载入口
 */
public class Downloader {

    private static Downloader instance;

    private final Map<Integer, List<DownloadListener>> listeners = new HashMap<>();

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader();
        }
        // Runs on every call, so the latest caller's application context replaces the stored one.
        DownloadComponentManager.setAppContext(context.getApplicationContext());
        return instance;
    }

    public DownloadInfo getDownloadInfo(String url, String savePath) {
        for (DownloadTask task : DownloadComponentManager.getDownloadCache().getTasksByUrl(url)) {
            // Objects.equals lets a null savePath match a task with no path; the first match in
            // the cache's order wins.
            if (Objects.equals(savePath, task.getSavePath())) {
                return task;
            }
        }
        return null;
    }

    public boolean isFinished(DownloadInfo info) {
        return info.getStatus() == -3;
    }

    public void addListener(int id, DownloadListener listener) {
        synchronized (listeners) {
            List<DownloadListener> idListeners = listeners.get(id);
            if (idListeners == null) {
                idListeners = new ArrayList<>();
                listeners.put(id, idListeners);
            }
            // A listener already in the list (by equals) is not added twice.
            if (!idListeners.contains(listener)) {
                idListeners.add(listener);
            }
        }
    }

    public void removeListeners(int id) {
        synchronized (listeners) {
            listeners.remove(id);
        }
    }

    /**
     * 开始下载；包名或地址为空时不开始，返回 0
     */
    public int download(String url, String savePath, String packageName, DownloadListener listener) {
        int id = new TaskHashCalculator().computeTaskHash(url, packageName);
        // No task, listener or cache entry is created for id 0.
        if (id == 0) {
            return 0;
        }
        // Registered before the first notify so the caller sees the status-1 record too.
        if (listener != null) {
            addListener(id, listener);
        }
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl(url);
        task.setSavePath(savePath);
        task.setStatus(1);
        DownloadCache cache = DownloadComponentManager.getDownloadCache();
        cache.saveTask(task);
        cache.getTask(id);
        notifyListeners(task);
        DownloadComponentManager.getDownloadServiceHandler().startTask(() -> transfer(task));
        return id;
    }

    private void transfer(DownloadTask task) {
        DownloadCache cache = DownloadComponentManager.getDownloadCache();
        HttpConnection connection = null;
        try {
            connection = DownloadComponentManager.getHttpService().openConnection(task.getUrl(), null);
            int code = connection.getStatusCode();
            // Non-2xx answers fail the task, e.g. 404 throws here and ends as status -1.
            if (code < 200 || code >= 300) {
                throw new IOException("http status " + code);
            }
            String length = connection.getHeader("Content-Length");
            // Without the header totalBytes is left as it was; a non-numeric value throws and
            // fails the task.
            if (length != null) {
                task.setTotalBytes(Long.parseLong(length));
            }
            try (InputStream in = connection.getStream(); OutputStream out = new FileOutputStream(task.getSavePath())) {
                // Each read returns at most 8192 bytes, e.g. a 20000-byte body takes at least
                // three reads such as 8192, 8192 and 3616, each followed by a cache update and a
                // notify.
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    task.setCurBytes(task.getCurBytes() + read);
                    cache.updateTaskOnly(task);
                    notifyListeners(task);
                }
            }
            // Reached only when the copy and both stream closes succeed; FileOutputStream has
            // replaced any earlier file content.
            task.setStatus(-3);
        } catch (Exception e) {
            e.printStackTrace();
            task.setStatus(-1);
        } finally {
            if (connection != null) {
                // Released on success and failure alike.
                connection.closeResponse();
            }
        }
        cache.saveTask(task);
        notifyListeners(task);
    }

    private void notifyListeners(DownloadInfo info) {
        List<DownloadListener> idListeners;
        synchronized (listeners) {
            List<DownloadListener> current = listeners.get(info.getId());
            if (current == null) {
                return;
            }
            // Copied under the lock and called outside it, so a listener may add or remove
            // listeners during its callback.
            idListeners = new ArrayList<>(current);
        }
        for (DownloadListener listener : idListeners) {
            listener.onStatusChanged(info);
        }
    }
}
