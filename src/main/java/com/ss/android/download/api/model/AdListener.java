package com.ss.android.download.api.model;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * The controller's event config, told the latest record on each refresh.
 */
public interface AdListener
{
  void onStatusRefresh(DownloadInfo info);
}
