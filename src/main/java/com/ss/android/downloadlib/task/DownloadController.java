/*
 * Defines the contract for a controller that tracks one download, plus static helpers that read
 * and write DownloadControllerImpl's fields. Every controller passed to these helpers must be that
 * implementation. notifySuccess starts a download from the controller's model and keeps the cached
 * record for the returned id. InfoQueryTask looks up an existing record off the main thread. Back
 * on the main thread it decides which record the controller keeps, moves the controller's download
 * listener onto that record, and pushes the resulting status to the status handler and the
 * registered status listeners.
 */
package com.ss.android.downloadlib.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ss.android.download.api.model.AdListener;
import com.ss.android.download.api.model.DownloadCallback;
import com.ss.android.download.api.model.DownloadConfig;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.downloadlib.utils.DownloadUtils;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadListener;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Iterator;
import java.util.Map;

public interface DownloadController
{
  void release();
  
  void refresh(boolean enabled);
  
  boolean performAction(int action);
  
  DownloadController addListener(int id, DownloadStatusListener listener);
  
  DownloadController setDownloadInfo(DownloadConfig config);
  
  DownloadController setCallback(DownloadCallback callback);
  
  DownloadController setAdListener(AdListener adListener);
  
  void setStatus(int status);
  
  boolean isActive();
  
  long getId();
  
  /**
   * Each of these static helpers casts to DownloadControllerImpl, so passing any other
   * implementation throws ClassCastException.
   */
  static DownloadConfig getDownloadModel(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).downloadModel;
  }
  
  static DownloadInfo getDownloadInfo(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).downloadInfo;
  }
  
  /**
   * Passing null clears the stored record, and InfoQueryTask then reads that as "no known
   * download".
   */
  static void updateDownloadInfo(DownloadController controller, DownloadInfo info)
  {
    ((DownloadControllerImpl)controller).downloadInfo = info;
  }
  
  static DownloadListener getDownloadListener(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).downloadListener;
  }
  
  static DownloadStatusHandler getStatusHandler(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).statusHandler;
  }
  
  static AdListener getEventConfig(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).eventConfig;
  }
  
  static Map<Integer, DownloadStatusListener> getStatusListeners(DownloadController controller)
  {
    return ((DownloadControllerImpl)controller).statusListeners;
  }
  
  /**
   * Starts the model's download and keeps the record it started.
   */
  static void notifySuccess(DownloadController controller)
  {
    DownloadConfig model = getDownloadModel(controller);
    // The downloader returns only an int id, so the stored record is fetched from the download
    // cache by that id rather than built here.
    int id = Downloader.getInstance(GlobalContext.getContext()).download(model.getDownloadUrl(), model.getFilePath(), model.getPackageName(), getDownloadListener(controller));
    updateDownloadInfo(controller, DownloadComponentManager.getDownloadCache().getTaskInfo(id));
  }
  
  /**
   * Run it with the download URL as the first parameter; results are applied only if the task was
   * not cancelled and the controller still has a model.
   */
  class InfoQueryTask
    extends AsyncTask<String, Void, DownloadInfo>
  {
    final DownloadController controller;
    
    InfoQueryTask(DownloadController controller)
    {
      this.controller = controller;
    }
    
    @Override
    protected DownloadInfo doInBackground(String... params)
    {
      // A missing or empty URL yields null, which onPostExecute handles as "no existing record".
      if ((params == null) || (params.length < 1) || (TextUtils.isEmpty(params[0]))) {
        return null;
      }
      String url = params[0];
      // If the model has a file path, the lookup uses the URL together with that path; otherwise
      // it goes through AppDownloader by URL alone.
      if ((DownloadController.getDownloadModel(controller) != null) && (!TextUtils.isEmpty(DownloadController.getDownloadModel(controller).getFilePath()))) {
        return Downloader.getInstance(GlobalContext.getContext()).getDownloadInfo(url, DownloadController.getDownloadModel(controller).getFilePath());
      }
      return AppDownloader.getInstance().getDownloadInfo(GlobalContext.getContext(), url);
    }
    
    @Override
    protected void onPostExecute(DownloadInfo info)
    {
      super.onPostExecute(info);
      if ((!isCancelled()) && (DownloadController.getDownloadModel(controller) != null))
      {
        try
        {
          boolean downloaded = DownloadUtils.isDownloaded(DownloadController.getDownloadModel(controller));
          // A record is adopted only if it has a nonzero id and is either unfinished or its file
          // counts as downloaded. For example, a finished record whose file is not downloaded
          // falls to the else branch.
          if ((info != null) && (info.getId() != 0) && ((downloaded) || (!Downloader.getInstance(GlobalContext.getContext()).isFinished(info))))
          {
            // All listeners on the found id are removed before only the controller's own listener
            // is re-added, so that listener is never registered twice.
            Downloader.getInstance(GlobalContext.getContext()).removeListeners(info.getId());
            // a known download in status -4 or -1 is dropped instead of being replaced
            if ((DownloadController.getDownloadInfo(controller) != null) && ((DownloadController.getDownloadInfo(controller).getStatus() == -4) || (DownloadController.getDownloadInfo(controller).getStatus() == -1)))
            {
              DownloadController.updateDownloadInfo(controller, null);
            }
            else
            {
              DownloadController.updateDownloadInfo(controller, info);
              Downloader.getInstance(GlobalContext.getContext()).addListener(DownloadController.getDownloadInfo(controller).getId(), DownloadController.getDownloadListener(controller));
            }
            // The handler receives the queried info even when the stored record was just cleared
            // to null.
            DownloadController.getStatusHandler(controller).updateStatus(GlobalContext.getContext(), info, DownloadController.getEventConfig(controller), DownloadController.getStatusListeners(controller));
          }
          else
          {
            // Detaches listeners from the record held before this query, since that record is
            // being replaced or dropped.
            if (DownloadController.getDownloadInfo(controller) != null) {
              Downloader.getInstance(GlobalContext.getContext()).removeListeners(DownloadController.getDownloadInfo(controller).getId());
            }
            if (downloaded)
            {
              // no stored record yet: build one from the model and mark it with status -3
              if (DownloadController.getDownloadInfo(controller) == null)
              {
                DownloadController.updateDownloadInfo(controller, new DownloadInfo.Builder(DownloadController.getDownloadModel(controller).getDownloadUrl()).build());
                DownloadController.getDownloadInfo(controller).setStatus(-3);
              }
              DownloadController.getStatusHandler(controller).updateStatus(GlobalContext.getContext(), DownloadController.getDownloadInfo(controller), DownloadController.getEventConfig(controller), DownloadController.getStatusListeners(controller));
            }
            else
            {
              // Nothing is downloaded and no usable record exists, so each registered listener is
              // told the download is idle and the stored record is cleared.
              if (!DownloadController.getStatusListeners(controller).isEmpty()) {
                for (Iterator<DownloadStatusListener> iterator = DownloadController.getStatusListeners(controller).values().iterator(); iterator.hasNext();) {
                  iterator.next().onIdle();
                }
              }
              DownloadController.updateDownloadInfo(controller, null);
            }
          }
          // The refresh runs after whichever branch was taken.
          DownloadController.getStatusHandler(controller).refresh(DownloadController.getEventConfig(controller));
        }
        catch (Exception e)
        {
          // A failure here is only printed, so any record or listener changes made before it stay
          // in place.
          e.printStackTrace();
        }
      }
    }
  }
}
