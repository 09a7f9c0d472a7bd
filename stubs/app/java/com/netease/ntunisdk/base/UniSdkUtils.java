/* Stand-in for the game SDK's log helper: it logs through android.util.Log. */
package com.netease.ntunisdk.base;

import android.util.Log;

public final class UniSdkUtils {
    private UniSdkUtils() {}

    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
}
