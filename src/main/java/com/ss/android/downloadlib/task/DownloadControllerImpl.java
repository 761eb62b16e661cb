/*
 * Drives one download model for a caller: it holds the DownloadConfig, the latest DownloadInfo and
 * keyed status listeners, and fans each new record out through DownloadStatusHandler.
 * performAction allows an action only with a model and no active record, then either asks the
 * optional DownloadCallback or goes straight to DownloadController.notifySuccess. Setters return
 * this for chaining, and release drops the Downloader listeners and forgets the record.
 */
package com.ss.android.downloadlib.task;

import android.content.Context;

import com.ss.android.download.api.model.AdListener;
import com.ss.android.download.api.model.DownloadCallback;
import com.ss.android.download.api.model.DownloadConfig;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.socialbase.downloader.downloader.DownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadControllerImpl
  implements DownloadController
{
  DownloadConfig downloadModel;
  /**
   * Written by downloadListener and read by the other methods, which may run on different threads.
   */
  volatile DownloadInfo downloadInfo;
  final DownloadStatusHandler statusHandler = new DownloadStatusHandler();
  AdListener eventConfig;
  /**
   * A ConcurrentHashMap, so addListener may run while DownloadStatusHandler iterates the values.
   */
  final Map<Integer, DownloadStatusListener> statusListeners = new ConcurrentHashMap<>();
  // A new record is kept, passed to the status listeners, then refreshed to the ad listener.
  final DownloadListener downloadListener = info -> {
    downloadInfo = info;
    statusHandler.updateStatus(GlobalContext.getContext(), info, eventConfig, statusListeners);
    // The handler's refresh passes the record it stored in updateStatus, which is this same info.
    statusHandler.refresh(eventConfig);
  };
  private DownloadCallback callback;
  private InfoQueryTask queryTask;
  
  public DownloadControllerImpl(Context context)
  {
    // Replaces the shared static context, so the newest controller's context serves every
    // instance.
    GlobalContext.setContext(context);
  }
  
  @Override
  public void release()
  {
    if (queryTask != null) {
      queryTask.cancel(true);
    }
    if (downloadInfo != null) {
      Downloader.getInstance(GlobalContext.getContext()).removeListeners(downloadInfo.getId());
    }
    statusListeners.clear();
    downloadInfo = null;
  }
  
  @Override
  public void refresh(boolean enabled)
  {
    // No query here; the ad listener gets the handler's last stored record, possibly null.
    if (!enabled) {
      statusHandler.refresh(eventConfig);
    } else if (downloadModel != null) {
      queryTask = new InfoQueryTask(this);
      queryTask.execute(downloadModel.getDownloadUrl());
    }
  }
  
  @Override
  public boolean performAction(int action)
  {
    if ((downloadModel == null) || (isActive())) {
      return false;
    }
    if (callback != null) {
      callback.onDownloadAction(action, downloadModel, new DownloadActionCallback(this));
    } else {
      DownloadController.notifySuccess(this);
    }
    // true means the action was handed on, not that a download began.
    return true;
  }
  
  @Override
  public DownloadController addListener(int id, DownloadStatusListener listener)
  {
    statusListeners.put(id, listener);
    return this;
  }
  
  @Override
  public DownloadController setDownloadInfo(DownloadConfig config)
  {
    downloadModel = config;
    return this;
  }
  
  @Override
  public DownloadController setCallback(DownloadCallback callback)
  {
    this.callback = callback;
    return this;
  }
  
  @Override
  public DownloadController setAdListener(AdListener adListener)
  {
    eventConfig = adListener;
    return this;
  }
  
  @Override
  public void setStatus(int status)
  {
    if (downloadInfo != null) {
      downloadInfo.setStatus(status);
      statusHandler.updateStatus(GlobalContext.getContext(), downloadInfo, eventConfig, statusListeners);
    }
  }
  
  @Override
  public boolean isActive()
  {
    // Only a positive status counts, e.g. 1 from Downloader.download; 0, -1 and -3 do not.
    return (downloadInfo != null) && (downloadInfo.getStatus() > 0);
  }
  
  @Override
  public long getId()
  {
    return downloadInfo == null ? 0 : downloadInfo.getId();
  }
}
