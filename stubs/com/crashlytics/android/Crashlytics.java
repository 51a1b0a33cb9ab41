/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves and which fronts a
 * remote service: it reports nothing anywhere, it writes what it is given to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
