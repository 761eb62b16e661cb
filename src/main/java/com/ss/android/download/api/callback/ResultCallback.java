/*
 * Two-way outcome callback; DownloadActionCallback implements it to resume a controller's action.
 */
package com.ss.android.download.api.callback;

public interface ResultCallback
{
  void onSuccess();
  
  void onFailure(String message);
}
