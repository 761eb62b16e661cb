/*
 * Plain mutable record of one download: id, URL, save path, tag, status and byte progress, with a
 * Builder that fills only the URL. Nothing here is synchronized or validated.
 */
package com.ss.android.socialbase.downloader.model;

/**
 * 下载记录
 */
public class DownloadInfo {

    private int id;
    private String url;
    private String savePath;
    private String tag;
    /**
     * A bare int; the tests see 1, -1, -2 and -3 here and treat any negative value as the end of a
     * task.
     */
    private int status;
    /**
     * curBytes and totalBytes are set independently; nothing keeps curBytes at or below
     * totalBytes.
     */
    private long curBytes;
    private long totalBytes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCurBytes() {
        return curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public static class Builder {

        private final String url;

        public Builder(String url) {
            this.url = url;
        }

        /**
         * Each build returns a new record with only the URL set: id, status and byte counts are 0
         * and the other strings null.
         */
        public DownloadInfo build() {
            DownloadInfo info = new DownloadInfo();
            info.setUrl(url);
            return info;
        }
    }
}
