/*
 * Maps a file size in bytes to tier 1 to 4 using thresholds of 10, 50 and 100 MiB, each upper
 * bound exclusive.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.SizeTierCalculator;

/**
 * 文件大小分级计算器
 * 根据文件大小计算分级
 */
public class FileSizeTierCalculator implements SizeTierCalculator {

    @Override
    public int getSizeTier(long fileSize) {
        // Example: 10,485,760 bytes (exactly 10 MiB) is not below the first limit, so it gets tier
        // 2; negative sizes fall into tier 1.
        if (fileSize < 10 * 1024 * 1024) {
            return 1;
        } else if (fileSize < 50 * 1024 * 1024) {
            return 2;
        } else if (fileSize < 100 * 1024 * 1024) {
            return 3;
        } else {
            return 4;
        }
    }
}
