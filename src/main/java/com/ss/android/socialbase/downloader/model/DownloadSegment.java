/*
 * Mutable record of one piece of a download, identified by task id and segment index, also holding
 * its worker thread index, start offset, bytes downloaded and status. No method checks that these
 * fields agree with each other.
 */
package com.ss.android.socialbase.downloader.model;

/**
 * 下载分片，由 taskId 与 segmentIndex 标识
 */
public class DownloadSegment {

    private int taskId;
    /**
     * equals and hashCode are not overridden, so two objects with the same taskId and segmentIndex
     * still compare unequal.
     */
    private int segmentIndex;
    private int threadIndex;
    private long startOffset;
    private long downloaded;
    private int status;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    public void setThreadIndex(int threadIndex) {
        this.threadIndex = threadIndex;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
