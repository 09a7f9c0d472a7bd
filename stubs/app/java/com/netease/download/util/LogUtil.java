/* Stand-in for the downloader library's log helper: it logs through android.util.Log. */
package com.netease.download.util;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}

    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
}
