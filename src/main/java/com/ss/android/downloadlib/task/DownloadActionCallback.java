/*
 * Result handed to DownloadCallback.onDownloadAction by DownloadControllerImpl.performAction; it
 * keeps the controller so a later onSuccess reaches DownloadController.notifySuccess for it.
 */
package com.ss.android.downloadlib.task;

import com.ss.android.download.api.callback.ResultCallback;

class DownloadActionCallback
  implements ResultCallback
{
  final DownloadController controller;
  
  DownloadActionCallback(DownloadController controller)
  {
    this.controller = controller;
  }
  
  @Override
  public void onSuccess()
  {
    // Success is forwarded to the controller.
    DownloadController.notifySuccess(controller);
  }
  
  @Override
  public void onFailure(String message) {}
}
