/*
 * Receives each record change Downloader.notifyListeners reports for one task id.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadListener {

    void onStatusChanged(DownloadInfo info);
}
