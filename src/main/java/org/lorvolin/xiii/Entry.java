/*
 * Shows a long toast once and calls s.g with the activity once, each behind a static flag, so
 * later onCreated calls in the same process skip both. Any Throwable from either step is logged
 * and dropped, so nothing propagates to the caller.
 */
package org.lorvolin.xiii;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

/**
 * Hook called from the game activity's {@code onCreate}.
 */
public final class Entry {

    private static boolean toastShown;
    private static boolean bannerStarted;

    /**
     * Called from the game activity's {@code onCreate}. Shows the mark once and
     * starts the update check once; later calls do nothing.
     */
    public static void onCreated(Activity activity) {
        if (!toastShown) {
            // Set before the attempt, so a failed toast is never retried.
            toastShown = true;
            try {
                Toast.makeText(activity, "SITE.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-XIII", "Toast unavailable", t);
            }
        }
        if (!bannerStarted) {
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                // Must never reach the game.
                Log.w("AV-XIII", "Update check unavailable", t);
            }
        }
    }
}
