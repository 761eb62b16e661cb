package com.ss.android.downloadlib.task;

import android.content.Context;

import com.ss.android.download.api.model.AdListener;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Map;

/**
 * Keeps the latest record and passes it on to the status listeners and the ad listener.
 */
public class DownloadStatusHandler
{
  private volatile DownloadInfo downloadInfo;
  
  public void updateStatus(Context context, DownloadInfo info, AdListener adListener, Map<Integer, DownloadStatusListener> listeners)
  {
    downloadInfo = info;
    for (DownloadStatusListener listener : listeners.values()) {
      listener.onStatusChanged(info);
    }
  }
  
  public void refresh(AdListener adListener)
  {
    if (adListener != null) {
      adListener.onStatusRefresh(downloadInfo);
    }
  }
}
