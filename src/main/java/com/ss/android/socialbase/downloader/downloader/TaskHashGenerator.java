/*
 * Turns a download URL and package name into an int hash.
 */
package com.ss.android.socialbase.downloader.downloader;

public interface TaskHashGenerator {

    int computeTaskHash(String downloadUrl, String packageName);
}
