/*
 * Derives a new thread count from the current count and a NetworkQuality value.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.network.NetworkQuality;

public interface ThreadCountAdjuster {

    int adjustThreadCount(int currentThreadCount, NetworkQuality quality);
}
