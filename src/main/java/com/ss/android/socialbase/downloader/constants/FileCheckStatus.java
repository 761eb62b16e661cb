/*
 * Two int constants, 1 and 2, with no behavior of their own.
 */
package com.ss.android.socialbase.downloader.constants;

/**
 * 缓存状态值：加载前为 INVALID_FILE_NO_EXIST，加载后为 INVALID_FILE_MD5_EMPTY
 */
public class FileCheckStatus {

    public static final int INVALID_FILE_NO_EXIST = 1;

    public static final int INVALID_FILE_MD5_EMPTY = 2;
}
