/*
 * Static helpers: header value normalization for OkHttp, an MD5 hex digest of a string, and two
 * flags read straight from DownloadComponentManager.
 */
package com.ss.android.socialbase.downloader.utils;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadUtils {

    /**
     * null 变为 ""；OkHttp 不接受的字符（除 tab 外的控制字符及非 ASCII 字符）按 UTF-8 百分号编码
     */
    public static String normalizeHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Walks code points, not chars, so a surrogate pair becomes one four-byte UTF-8 sequence.
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            // Example: "é" (U+00E9) becomes %C3%A9, a newline becomes %0A and DEL becomes %7F,
            // while tab, space and other printable ASCII pass through. "%" itself is not escaped.
            if ((codePoint < 0x20 && codePoint != '\t') || codePoint >= 0x7f) {
                for (byte b : value.substring(i, next).getBytes(StandardCharsets.UTF_8)) {
                    builder.append(String.format("%%%02X", b & 0xff));
                }
            } else {
                builder.appendCodePoint(codePoint);
            }
            i = next;
        }
        return builder.toString();
    }

    /**
     * UTF-8 字节的 MD5，小写十六进制；无输入或无摘要时为 null
     */
    public static String computeDigest(String input) {
        // null and "" both give null, the same result as a missing MD5 algorithm.
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so a result is 32 characters long.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean useSyncService() {
        return DownloadComponentManager.isUseSyncService();
    }

    public static boolean isSegmentDbSyncEnabled() {
        return DownloadComponentManager.isSegmentDbSyncEnabled();
    }
}
