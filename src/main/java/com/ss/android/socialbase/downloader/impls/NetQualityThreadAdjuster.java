/*
 * Picks a download thread count from network quality: one thread at MODERATE or any constant
 * declared before it, one fewer for GOOD, unchanged otherwise.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.ThreadCountAdjuster;
import com.ss.android.socialbase.downloader.network.NetworkQuality;

/**
 * 网络质量线程调整器
 * 根据网络质量调整下载线程数
 */
public class NetQualityThreadAdjuster implements ThreadCountAdjuster {

    /**
     * 根据网络质量调整线程数
     *
     * @param currentThreadCount 当前线程数
     * @param quality            网络质量
     * @return 调整后的线程数
     */
    public int adjustThreadCount(int currentThreadCount, NetworkQuality quality) {
        // Depends on NetworkQuality's declaration order; quality must be non-null because
        // ordinal() is called on it.
        if (quality.ordinal() <= NetworkQuality.MODERATE.ordinal()) {
            return 1;
        }

        if (quality == NetworkQuality.GOOD) {
            // Example: 4 threads become 3; no lower limit is applied here.
            return currentThreadCount - 1;
        }

        return currentThreadCount;
    }
}
