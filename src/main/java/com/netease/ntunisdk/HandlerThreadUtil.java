/*
 * Lazily creates one HandlerThread named "ntunisdk-worker", starts it, and returns that same
 * thread to every caller. The synchronized getter stops concurrent first calls from starting two
 * threads.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * One worker thread with a looper, shared by the plug-ins for work that must stay off the main
 * thread.
 */
public class HandlerThreadUtil {

    private static HandlerThread sWorkerThread;

    /** The worker thread, started on the first call. */
    public static synchronized HandlerThread getWorkerThread() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("ntunisdk-worker");
            sWorkerThread.start();
        }
        return sWorkerThread;
    }
}
