/*
 * Stand-in for an outside SDK, obfuscated, that Entry starts from the game activity. It cannot be
 * had here; this one only logs that it was started.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/** The outside SDK's entry point. */
public final class s {

    private s() {}

    /** Starts the SDK for the activity; here it only logs. */
    public static void g(Activity activity) {
        Log.i("AV-XIII", "outside SDK stand-in started for " + activity.getClass().getSimpleName());
    }
}
