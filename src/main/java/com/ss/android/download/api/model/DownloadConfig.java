/*
 * Immutable triple of download URL, target file path and package name, fixed at construction.
 * DownloadControllerImpl.refresh passes the URL to its query task, and DownloadUtils.isDownloaded
 * checks the file path.
 */
package com.ss.android.download.api.model;

/**
 * The model a controller downloads.
 */
public class DownloadConfig
{
  private final String downloadUrl;
  private final String filePath;
  private final String packageName;
  
  public DownloadConfig(String downloadUrl, String filePath, String packageName)
  {
    this.downloadUrl = downloadUrl;
    this.filePath = filePath;
    this.packageName = packageName;
  }
  
  public String getDownloadUrl()
  {
    return downloadUrl;
  }
  
  public String getFilePath()
  {
    return filePath;
  }
  
  public String getPackageName()
  {
    return packageName;
  }
}
