package com.netease.nis.basesdk;

import android.util.Log;

/** Stand-in for the detector SDK's logger: it writes only while the detector's debug mode is on. */
public final class Logger {

    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
