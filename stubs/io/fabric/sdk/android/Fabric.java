/*
 * Stand-in for the Fabric kit loader, which no registry serves: it starts no service, it logs
 * which kits the app hands it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getName());
        }
    }
}
