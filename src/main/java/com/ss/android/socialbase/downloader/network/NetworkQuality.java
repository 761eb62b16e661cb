/*
 * Four levels; the declaration order is the ranking that ordinal comparisons depend on.
 */
package com.ss.android.socialbase.downloader.network;

/**
 * 网络质量，由差到好；NetQualityThreadAdjuster 依赖此顺序
 */
public enum NetworkQuality {
    POOR, MODERATE, GOOD, EXCELLENT
}
