/*
 * Extends the download record with a chunk count and a string map of extras. The copy constructor
 * takes every inherited field plus a snapshot of the extras, so later puts on either object do not
 * reach the other.
 */
package com.ss.android.socialbase.downloader.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存中的下载任务：下载记录加分片数量与附加键值
 */
public class DownloadTask extends DownloadInfo {

    private long chunkCount;
    /**
     * Each accessor locks on this map; the inherited fields and chunkCount have no such lock.
     */
    private final Map<String, String> extras = new HashMap<>();

    public DownloadTask() {
    }

    public DownloadTask(DownloadTask other) {
        setId(other.getId());
        setUrl(other.getUrl());
        setSavePath(other.getSavePath());
        setTag(other.getTag());
        setStatus(other.getStatus());
        setCurBytes(other.getCurBytes());
        setTotalBytes(other.getTotalBytes());
        chunkCount = other.chunkCount;
        extras.putAll(other.getExtras());
    }

    public long getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(long chunkCount) {
        this.chunkCount = chunkCount;
    }

    public String getExtra(String key) {
        synchronized (extras) {
            return extras.get(key);
        }
    }

    public void putExtra(String key, String value) {
        synchronized (extras) {
            extras.put(key, value);
        }
    }

    /**
     * 附加键值的快照
     */
    public Map<String, String> getExtras() {
        synchronized (extras) {
            // A copy, so callers can iterate or change it without holding the lock.
            return new HashMap<>(extras);
        }
    }
}
