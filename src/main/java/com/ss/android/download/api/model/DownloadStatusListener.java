/*
 * Per-id listener that DownloadStatusHandler.updateStatus calls with each new record.
 */
package com.ss.android.download.api.model;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadStatusListener
{
  void onIdle();
  
  void onStatusChanged(DownloadInfo info);
}
