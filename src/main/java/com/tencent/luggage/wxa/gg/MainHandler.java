/*
 * Keeps one lazily built Handler on the main Looper, guarded by the class lock. A get after
 * release builds a fresh handler.
 */
package com.tencent.luggage.wxa.gg;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the main-thread Handler of the UI path, released at shutdown.
 */
public class MainHandler {
    private static Handler handler;

    public static synchronized Handler get() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static synchronized void release() {
        if (handler != null) {
            // A null token removes every pending callback and message, so work posted before
            // release never runs.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
