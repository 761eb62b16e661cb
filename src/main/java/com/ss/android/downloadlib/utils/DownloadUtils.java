/*
 * Tells whether a model's file already exists; a null model or empty path gives false without
 * touching the filesystem.
 */
package com.ss.android.downloadlib.utils;

import android.text.TextUtils;

import com.ss.android.download.api.model.DownloadConfig;

import java.io.File;

public class DownloadUtils
{
  /**
   * A file exists at the model's path.
   */
  public static boolean isDownloaded(DownloadConfig config)
  {
    return (config != null) && (!TextUtils.isEmpty(config.getFilePath())) && (new File(config.getFilePath()).exists());
  }
}
