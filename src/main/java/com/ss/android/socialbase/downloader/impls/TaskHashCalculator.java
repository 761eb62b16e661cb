/*
 * Derives an int task key from a download URL and package name: it joins them as url_package,
 * digests that string with DownloadUtils.computeDigest and takes the digest string's hashCode.
 */
package com.ss.android.socialbase.downloader.impls;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.TaskHashGenerator;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

/**
 * 任务哈希计算器
 * 根据两个字符串计算任务哈希值
 */
public class TaskHashCalculator implements TaskHashGenerator {

    @Override
    public int computeTaskHash(String downloadUrl, String packageName) {
        // 0 stands for no hash; it is returned when either input or the digest is empty.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(packageName)) {
            return 0;
        }

        String taskKey = String.format("%s_%s", downloadUrl, packageName);
        String hashCode = DownloadUtils.computeDigest(taskKey);

        if (TextUtils.isEmpty(hashCode)) {
            return 0;
        } else {
            // String.hashCode can itself be 0 or negative, so a 0 result does not prove an input
            // was empty.
            return hashCode.hashCode();
        }
    }
}
