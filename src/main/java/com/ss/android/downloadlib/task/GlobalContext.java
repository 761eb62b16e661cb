/*
 * Static holder of one application context, set by each DownloadControllerImpl constructor; the
 * last call wins.
 */
package com.ss.android.downloadlib.task;

import android.content.Context;

public class GlobalContext
{
  private static volatile Context context;
  
  public static void setContext(Context context)
  {
    GlobalContext.context = context.getApplicationContext();
  }
  
  public static Context getContext()
  {
    return context;
  }
}
