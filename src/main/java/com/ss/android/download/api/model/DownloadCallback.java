package com.ss.android.download.api.model;

import com.ss.android.download.api.callback.ResultCallback;

/**
 * Asked before a download starts; callback.onSuccess() lets it start.
 */
public interface DownloadCallback
{
  void onDownloadAction(int action, DownloadConfig config, ResultCallback callback);
}
