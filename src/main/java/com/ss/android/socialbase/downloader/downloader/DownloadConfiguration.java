/*
 * App-supplied hook holding tag strings and taking a list of tasks; DownloadComponentManager
 * stores it.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

/**
 * 由应用提供：加载完成后需要取回的未完成任务的标签
 */
public interface DownloadConfiguration {

    List<String> getTags();

    void processTasks(List<DownloadTask> tasks);
}
