/* Stand-in for the downloader library's listener proxy: the count of files in the task. */
package com.netease.download.listener;

public class DownloadListenerProxy {
    public static int mTotalFileCount;

    public static int getmTotalFileCount() { return mTotalFileCount; }
}
