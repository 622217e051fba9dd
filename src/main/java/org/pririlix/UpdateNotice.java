/*
 * atLaunch runs the network check on a background thread, posts its result to the main thread, and
 * either continues at once or shows a dialog. Every dialog choice leads on to carryOn, except a
 * successful opening of the download page, which finishes the activity instead. latest reads the
 * release tag from a redirect with a HEAD request, and version and isNewer compare dotted numbers
 * of up to four parts. A preference turns the check off, and a static flag stops a second call in
 * the same process from checking again.
 */
package org.pririlix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * At launch, tells the user when a newer PririLix release is available and offers to open its
 * download page.
 *
 * It checks at most once per run, and the user can turn the check off.
 */
final class UpdateNotice {

    static final String REPOSITORY = "https://releases.example/pririlix-dev/PririLix";

    private static final String PREF_AUTO = "updateAuto";

    /**
     * Process-wide; set before the thread starts, so a call made during a running check skips it
     * and continues at once.
     */
    private static boolean checked;

    private UpdateNotice() {
    }

    static boolean enabled(SharedPreferences prefs) {
        // The check is on unless the user turned it off.
        return prefs.getBoolean(PREF_AUTO, true);
    }

    static void setEnabled(SharedPreferences prefs, boolean on) {
        prefs.edit().putBoolean(PREF_AUTO, on).apply();
    }

    /** Runs carryOn once the check, and any dialog it shows, is done. */
    static void atLaunch(Activity activity, SharedPreferences prefs, Runnable carryOn) {
        if (!enabled(prefs) || checked) {
            carryOn.run();
            return;
        }
        checked = true;

        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String available = null;
            try {
                // Any failure here, from the network or from reading the package's version, is
                // logged and treated as no update.
                String current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                String latest = latest();
                if (latest != null && isNewer(latest, current)) available = latest;
            } catch (Exception e) {
                Log.i("PririLix", "update: could not look for a new version: " + e);
            }
            final String newer = available;
            // The dialog needs the main thread; a finishing or destroyed activity (one recreated
            // meanwhile) gets no dialog and carryOn still runs.
            main.post(() -> {
                if (newer == null || activity.isFinishing() || activity.isDestroyed()) carryOn.run();
                else ask(activity, prefs, newer, carryOn);
            });
        }, "PririLix update notice").start();
    }

    private static void ask(Activity activity, SharedPreferences prefs, String newer,
                            Runnable carryOn) {
        new AlertDialog.Builder(activity)
                .setTitle("PririLix " + newer + " is available")
                .setMessage("The new version can be downloaded from the official "
                        + "PririLix page on GitHub.")
                .setPositiveButton("Open the download page", (d, w) -> {
                    try {
                        // If the page opens, the activity finishes and carryOn is not run; if no
                        // app can open it, the launch continues as if Later was pressed.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                REPOSITORY + "/releases/tag/v" + newer)));
                        activity.finish();
                    } catch (Exception open) {
                        carryOn.run();
                    }
                })
                .setNegativeButton("Later", (d, w) -> carryOn.run())
                .setNeutralButton("Don't ask again", (d, w) -> {
                    setEnabled(prefs, false);
                    carryOn.run();
                })
                .setOnCancelListener(d -> carryOn.run())
                .show();
    }

    /**
     * The newest release, read from where /releases/latest redirects: the tag is the last
     * path segment of the Location it answers with.
     * Null if there is no release, or the address does not say.
     */
    private static String latest() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(REPOSITORY + "/releases/latest").openConnection();
        try {
            // Redirects are not followed so the Location header of the answer itself can be read;
            // HEAD asks for no body.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // Only a 3xx answer with a Location counts; a 200 or 404 means no release can be read.
            if (code < 300 || code >= 400 || location == null) return null;
            String marker = REPOSITORY + "/releases/tag/";
            if (!location.startsWith(marker)) return null;
            // Example: a Location ending in /releases/tag/v1.4.2 gives 1.4.2; a tag that is not
            // plain dotted numbers gives null.
            String version = location.substring(marker.length());
            if (version.startsWith("v")) version = version.substring(1);
            return version(version) != null ? version : null;
        } finally {
            c.disconnect();
        }
    }

    /** False for anything it cannot read as a version at all: say nothing rather than guess one. */
    static boolean isNewer(String candidate, String current) {
        int[] a = version(candidate);
        int[] b = version(current);
        if (a == null || b == null) return false;
        // Both arrays are padded with zeros to four parts, so 1.2 equals 1.2.0 and is not newer,
        // while 1.3 beats 1.2.9 at the second part.
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) return a[i] > b[i];
        }
        return false;
    }

    private static int[] version(String v) {
        // One to four parts of at most nine digits each, so parseInt cannot overflow: 999999999 is
        // below 2147483647. A name with a suffix, such as 1.2-beta, does not match and returns
        // null.
        if (v == null || !v.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")) return null;
        String[] parts = v.split("\\.");
        int[] out = new int[4];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
        return out;
    }
}
