/*
 * Maps a long file size to an int tier.
 */
package com.ss.android.socialbase.downloader.downloader;

public interface SizeTierCalculator {

    int getSizeTier(long fileSize);
}
