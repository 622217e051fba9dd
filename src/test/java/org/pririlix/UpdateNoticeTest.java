/*
 * Serves /releases/latest from a local HttpServer and routes https URLs to it, so the check made
 * after Play sees either a redirect to a chosen tag or a 404. setUp starts the server, resets
 * UpdateNotice's static "checked" flag as a new process would, saves a game folder and grants
 * access. Most tests then press Play on the setup screen and wait for either the notice dialog or
 * a started game. Others cover the on/off switch, version comparison, and the example mods that a
 * launch copies.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pririlix.TestDevice.app;
import static org.pririlix.TestDevice.click;
import static org.pririlix.TestDevice.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update notice at Play, its switch, and the example mods that a launch copies. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    /**
     * Label of the switch while on; a click flips its label to end in ": off".
     */
    private static final String SWITCH_ON = "Say when a new version exists: on";

    static {
        // The release address, pointed at the server on this machine that the test runs. Once per
        // JVM: a second sandbox's copy of this class finds it set.
        try {
            // A handler is given for https only; other protocols get null and keep their default
            // handlers. The URL's path and query are kept, and the port is read when each
            // connection opens, so every test's own server is reached.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("releases.port") + u.getFile())
                            .openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox.
        }
    }

    private HttpServer server;
    /** The tag /releases/latest redirects to; null for no release. */
    private volatile String latest;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then published in the releases.port
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pririlix-dev/PririLix/releases/latest", exchange -> {
            // The empty block blocks the handler while a test holds this instance's monitor.
            synchronized (this) { } // a test holding this gets no answer until it lets go
            if (latest == null) {
                // A -1 length sends no body; the check sees no release.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The notice reads the version from the tag in this Location, e.g. "v9.0" gives
                // the title "PririLix 9.0 is available".
                exchange.getResponseHeaders().add("Location", UpdateNotice.REPOSITORY + "/releases/tag/" + latest);
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("releases.port", String.valueOf(server.getAddress().getPort()));
        // Without this reset, a check made in an earlier test would stop this one from checking.
        newProcess();
        prefs = app().getSharedPreferences("pririlix", Context.MODE_PRIVATE);
        File game = TestDevice.game(new File(Environment.getExternalStorageDirectory(), "XIII"));
        prefs.edit().putString("gameDir", game.getPath()).commit();
        TestDevice.access(true);
    }

    /** A new process: the notice has not checked yet. */
    private static void newProcess() throws Exception {
        // Sets UpdateNotice's static checked field back to false through reflection.
        Field checked = UpdateNotice.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The setup screen (the change-folder shortcut), then Play. */
    private static Activity play() {
        // CHANGE_FOLDER keeps the launcher from launching on its own, so the check starts only at
        // Play.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent("org.pririlix.CHANGE_FOLDER")).setup().get();
        click(launcher.getWindow().getDecorView(), "Play");
        return launcher;
    }

    private static AlertDialog awaitDialog(Activity launcher) throws InterruptedException {
        // Returns null when the launcher finished without a dialog. await gives up after 500
        // rounds of 10 ms, about five seconds.
        TestDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || launcher.isFinishing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean gameStarted(Activity launcher) {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(GameActivityXiii.class.getName());
    }

    @Test
    public void newerReleaseAsksAfterPlayAndLaterLaunches() throws Exception {
        latest = "v9.0";
        Activity launcher = play();
        AlertDialog dialog = awaitDialog(launcher);
        assertNotNull("the notice is shown", dialog);
        assertEquals("PririLix 9.0 is available", shadowOf(dialog).getTitle().toString());
        assertEquals("Open the download page", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Don't ask again", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertFalse(launcher.isFinishing());
        // The negative button launches the game and leaves the switch on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestDevice.idle(0);
        assertTrue(gameStarted(launcher));
        assertTrue(UpdateNotice.enabled(prefs));

        newProcess();
        ShadowAlertDialog.reset();
        launcher = play();
        // The positive button opens the tag's page and finishes the launcher without starting the
        // game.
        awaitDialog(launcher).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle(0);
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UpdateNotice.REPOSITORY + "/releases/tag/v9.0", page.getDataString());
        assertTrue(launcher.isFinishing());
        assertFalse("the game is not started", gameStarted(launcher));

        // A launcher recreated while the check runs: no dialog on its dead window, the launch goes on.
        newProcess();
        ShadowAlertDialog.reset();
        ActivityController<LauncherActivity> turned =
                Robolectric.buildActivity(LauncherActivity.class, new Intent("org.pririlix.CHANGE_FOLDER")).setup();
        Activity old = turned.get();
        // Holding the monitor through Play and recreate keeps the server from answering until the
        // old window is gone, so the answer arrives for a launcher that must not show a dialog.
        synchronized (this) {
            click(old.getWindow().getDecorView(), "Play");
            turned.recreate();
        }
        // peek does not consume the intent, so gameStarted can still find it.
        TestDevice.await(() -> shadowOf(old).peekNextStartedActivity() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(gameStarted(old));
    }

    @Test
    public void dontAskAgainLaunchesAndTurnsTheSwitchOff() throws Exception {
        latest = "v1.0.1";
        Activity launcher = play();
        awaitDialog(launcher).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestDevice.idle(0);
        assertTrue(gameStarted(launcher));
        assertFalse(UpdateNotice.enabled(prefs));
    }

    @Test
    public void noNewerReleaseOrNoAnswerLaunchesAtOnce() throws Exception {
        // "v1.0" is not newer and null answers 404; both must launch with no dialog.
        for (String answer : new String[] {"v1.0", null}) {
            latest = answer;
            ShadowAlertDialog.reset();
            newProcess();
            Activity launcher = play();
            assertNull(awaitDialog(launcher));
            assertTrue(gameStarted(launcher));
        }
    }

    @Test
    public void theSwitchTurnsTheCheckOffAndOn() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent("org.pririlix.CHANGE_FOLDER")).setup().get();
        click(launcher.getWindow().getDecorView(), SWITCH_ON);
        assertFalse(UpdateNotice.enabled(prefs));
        click(launcher.getWindow().getDecorView(), "Say when a new version exists: off");
        assertTrue(UpdateNotice.enabled(prefs));
        assertNotNull(find(launcher.getWindow().getDecorView(), SWITCH_ON));
        // Off, Play launches without asking.
        UpdateNotice.setEnabled(prefs, false);
        latest = "v9.0";
        launcher = play();
        assertTrue(gameStarted(launcher));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionsAreComparedAsUpToFourNumbers() {
        assertTrue(UpdateNotice.isNewer("1.3", "1.2.9"));
        assertTrue(UpdateNotice.isNewer("1.2.0.1", "1.2"));
        assertFalse(UpdateNotice.isNewer("1.2", "1.2.0.0"));
        assertFalse(UpdateNotice.isNewer("1.1.9", "1.2"));
        assertFalse(UpdateNotice.isNewer("2.0-beta", "1.0"));
        assertFalse(UpdateNotice.isNewer("2.0", "1.0-beta"));
        assertFalse(UpdateNotice.isNewer("1.2.3.4.5", "1.0"));
        assertFalse(UpdateNotice.isNewer(null, "1.0"));
    }

    @Test
    public void aLaunchCopiesTheExampleModsOncePerInstall() throws Exception {
        // The notice is off so ACTION_MAIN launches without a check.
        UpdateNotice.setEnabled(prefs, false);
        File root = new File(Environment.getExternalStorageDirectory(), "PririLix");
        File old = TestDevice.file(root, "Modding/note.txt", "old");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        assertTrue(gameStarted(launcher));
        File example = new File(root, "Mods/_Examples/README.txt");
        assertTrue(example.isFile());
        // The older Modding folder is moved aside, Mods/_Examples is filled, and the ini ends with
        // the ModsDir line.
        assertFalse("older example folders are moved aside", old.exists());
        String ini = new String(Files.readAllBytes(
                new File(launcher.getFilesDir(), "PririLix/PririLix.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(ini, ini.endsWith("\r\nModsDir=" + new File(root, "Mods").getPath() + "\r\n"));

        // A second launch leaves the edited README as it is, so the examples are copied only once
        // per install.
        Files.write(example.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("changed", new String(Files.readAllBytes(example.toPath()), StandardCharsets.UTF_8));
    }
}
