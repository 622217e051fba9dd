/*
 * Drives LauncherActivity under Robolectric with the TestDevice helpers. Each test sets the saved
 * "gameDir" preference and the all-files access mode, starts the launcher with an intent action,
 * then reads the status text, the next started intent, the written ini or the preferences. With
 * ACTION_MAIN and a usable folder, the launcher goes straight on to GameActivityXiii. The
 * CHANGE_FOLDER action keeps the setup screen up so its buttons can be clicked. Pick tests answer
 * the document picker with a Uri that the launcher must turn into a file path.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pririlix.TestDevice.access;
import static org.pririlix.TestDevice.app;
import static org.pririlix.TestDevice.click;
import static org.pririlix.TestDevice.find;
import static org.pririlix.TestDevice.game;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.xiii.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The launcher: the automatic start, the setup screen, the picks and the CHANGE_FOLDER shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Authority of the external-storage documents provider; the tests build tree and document Uris
     * on it with ids such as "primary:Games/XIII" and expect them to resolve under external
     * storage.
     */
    private static final String STORAGE = "com.android.externalstorage.documents";

    private SharedPreferences prefs;
    private File storage;

    @Before
    public void setUp() {
        // The same preferences file the launcher reads; its "gameDir" entry is the saved game
        // folder that tests set, remove and check.
        prefs = app().getSharedPreferences("pririlix", Context.MODE_PRIVATE);
        // The update notice has tests of its own.
        UpdateNotice.setEnabled(prefs, false);
        // Access is granted by default, so only the test about missing access has to revoke it.
        access(true);
        // Game copies are made under this directory so that "primary:" document ids resolve to
        // them.
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * setup() runs create, start and resume, so the launcher has acted on the action before the
     * test looks at it.
     */
    private static Activity start(String action) {
        return Robolectric.buildActivity(LauncherActivity.class, new Intent(action)).setup().get();
    }

    private static String status(Activity launcher) {
        // The status line is found by position: the content's first child, then that view's first
        // child group, then the group's third child; reordering the setup screen's views breaks
        // every status check.
        View scroll = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) ((ViewGroup) ((ViewGroup) scroll).getChildAt(0)).getChildAt(2)).getText().toString();
    }

    /**
     * A hand-off means both that the next intent names GameActivityXiii and that the launcher is
     * finishing rather than staying behind it.
     */
    private static void assertGameStarted(Activity launcher) {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the game screen is started", next);
        assertEquals(GameActivityXiii.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void savedFolderWithAccessWritesTheIniAndOpensTheGame() throws Exception {
        File dir = game(new File(storage, "XIII"));
        prefs.edit().putString("gameDir", dir.getPath()).commit();
        Activity launcher = start(Intent.ACTION_MAIN);
        assertGameStarted(launcher);
        // The ini is written under the app's files dir as PririLix/PririLix.ini and is read back
        // as UTF-8.
        String ini = new String(Files.readAllBytes(
                new File(launcher.getFilesDir(), "PririLix/PririLix.ini").toPath()), StandardCharsets.UTF_8);
        // The ini must open with the [OpenXIII] section and a GameDir line holding exactly the
        // saved path, each ending in CRLF.
        assertTrue(ini, ini.startsWith("[OpenXIII]\r\nGameDir=" + dir.getPath() + "\r\n"));
    }

    @Test
    public void withoutAccessOrFolderTheSetupScreenSaysWhatIsNeeded() throws Exception {
        // A valid game folder is saved, so missing access is the only thing holding the launcher
        // back.
        prefs.edit().putString("gameDir", game(new File(storage, "XIII")).getPath()).commit();
        access(false);
        Activity launcher = start(Intent.ACTION_MAIN);
        assertFalse(launcher.isFinishing());
        assertEquals("First, allow PririLix to read files on this device.", status(launcher));
        View root = launcher.getWindow().getDecorView();
        assertNotNull(find(root, "PririLix 1.0"));
        assertFalse(find(root, "Play").isEnabled());
        // Allow access to files: the app's own all-files access page.
        click(root, "Allow access to files");
        // The access button opens the system's per-app all-files access page rather than a runtime
        // permission prompt.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(launcher).getNextStartedActivity().getAction());

        // Second half: access is granted but no folder is saved, so the status moves on to the
        // folder, and the access button is gone (find skips views that are not VISIBLE).
        prefs.edit().remove("gameDir").commit();
        access(true);
        launcher = start(Intent.ACTION_MAIN);
        assertEquals("No game folder chosen yet.", status(launcher));
        assertNull(find(launcher.getWindow().getDecorView(), "Allow access to files"));
    }

    /** Opens the launcher, presses a pick button and answers the picker with this Uri. */
    private static Activity pick(String button, Uri picked) {
        // CHANGE_FOLDER keeps the launcher on the setup screen, so a pick is not preceded by an
        // automatic launch.
        Activity launcher = start("org.pririlix.CHANGE_FOLDER");
        click(launcher.getWindow().getDecorView(), button);
        // The intent the button started stands for the picker; receiveResult feeds RESULT_OK with
        // the Uri as data back into the launcher's result handling.
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        return launcher;
    }

    @Test
    public void pickedExeInSystemSavesTheGameFolderAboveAndLaunches() throws Exception {
        // The exe lies in System, and the folder expected to be saved is dir itself, the one
        // holding System and not System.
        File dir = game(new File(storage, "Games/XIII"));
        TestDevice.file(dir, "System/XIII.exe", "");
        Activity launcher = pick("Select the original game's XIII.exe",
                DocumentsContract.buildDocumentUri(STORAGE, "primary:Games/XIII/System/XIII.exe"));
        assertEquals(dir.getPath(), prefs.getString("gameDir", null));
        assertGameStarted(launcher);
    }

    @Test
    public void refusedFolderShowsWhatIsMissingInStatusAndDialog() throws Exception {
        // Only Maps/MapMenu.unr exists, so both System requirements are missing; the status lists
        // them as "- " lines in that order and leaves out the file that is present.
        TestDevice.file(storage, "Half/Maps/MapMenu.unr", "");
        Activity launcher = pick("Or choose the game folder",
                DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Half"));
        String status = status(launcher);
        assertTrue(status, status.startsWith("This does not look like the original XIII game folder."));
        assertTrue(status, status.contains("- System/Engine.u\n- System/XIII.ini or System/Default.ini"));
        assertFalse(status, status.contains("MapMenu"));
        // The dialog repeats the status text exactly, and nothing is saved.
        assertEquals(status, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(launcher.isFinishing());
        assertNull(prefs.getString("gameDir", null));
    }

    /** Answers the _data column for document "msf:7" only. */
    public static class MediaProvider extends TestDevice.Provider {
        /**
         * Value returned in the _data column for "msf:7"; the test sets it before registering the
         * provider.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes the caller's columns, but addRow passes one value, so a query must
            // ask for exactly one column or MatrixCursor throws. Any id but "msf:7" gets an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(columns);
            if (DocumentsContract.getDocumentId(uri).equals("msf:7")) cursor.addRow(new Object[] {path});
            return cursor;
        }
    }

    @Test
    public void treeUrisMapToFoldersByVolumeThenByDataColumn() throws Exception {
        String folder = "Or choose the game folder";
        File raw = game(new File(storage, "Download/XIII"));
        // "raw:" followed by an absolute path is expected to be taken as that path.
        pick(folder, DocumentsContract.buildTreeDocumentUri(STORAGE, "raw:" + raw.getPath()));
        assertEquals(raw.getPath(), prefs.getString("gameDir", null));

        File home = game(new File(storage, "Documents/XIII"));
        // "home:XIII" is expected to resolve to Documents/XIII in storage.
        pick(folder, DocumentsContract.buildTreeDocumentUri(STORAGE, "home:XIII"));
        assertEquals(home.getPath(), prefs.getString("gameDir", null));

        // A missing folder on a known volume is still a path, so the user is told what it lacks.
        prefs.edit().remove("gameDir").commit();
        // A volume id other than primary maps to /storage/<id>/<rest>. The folder does not exist
        // there, so the status shows the chosen path together with what it lacks, and nothing is
        // saved.
        Activity launcher = pick(folder, DocumentsContract.buildTreeDocumentUri(STORAGE, "1A2B-3C4D:XIII"));
        assertTrue(status(launcher), status(launcher).contains("Chosen: /storage/1A2B-3C4D/XIII\n"));

        MediaProvider.path = game(new File(storage, "Media/XIII")).getPath();
        // Registers MediaProvider under "media.test", so a tree Uri on that unknown authority is
        // resolved by querying its _data column.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        pick(folder, DocumentsContract.buildTreeDocumentUri("media.test", "msf:7"));
        assertEquals(MediaProvider.path, prefs.getString("gameDir", null));

        prefs.edit().remove("gameDir").commit();
        // "msf:8" gets an empty cursor and so no path; the status then quotes the Uri itself.
        Uri unknown = DocumentsContract.buildTreeDocumentUri("media.test", "msf:8");
        launcher = pick(folder, unknown);
        assertTrue(status(launcher).startsWith(
                "Your choice could not be turned into a folder on this device:\n" + unknown + "\n"));
    }

    @Test
    public void changeFolderStopsTheGameAndShowsTheSetupScreen() throws Exception {
        File dir = game(new File(storage, "XIII"));
        prefs.edit().putString("gameDir", dir.getPath()).commit();
        // A process whose name has the ":game" suffix, with pid 4242; the shadow's process list is
        // what the launcher sees.
        ActivityManager.RunningAppProcessInfo game =
                new ActivityManager.RunningAppProcessInfo("org.pririlix:game", 4242, null);
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        Activity launcher = start("org.pririlix.CHANGE_FOLDER");
        // CHANGE_FOLDER kills that process by pid before showing the setup screen with the saved
        // folder.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(launcher.isFinishing());
        assertEquals("Game folder: " + dir.getPath(), status(launcher));
        View root = launcher.getWindow().getDecorView();
        assertTrue(find(root, "Play").isEnabled());
        // A plain file where the ini's folder goes: the ini cannot be written.
        File blocked = new File(launcher.getFilesDir(), "PririLix");
        // A plain file named PririLix stands where the ini's folder must be created, so the write
        // fails.
        assertTrue(blocked.createNewFile());
        click(root, "Play");
        // The failed save leaves the launcher open with Play enabled for a retry, and the status
        // reports the failure.
        assertFalse(launcher.isFinishing());
        assertTrue(find(root, "Play").isEnabled());
        assertTrue(status(launcher), status(launcher).startsWith("Could not save the settings"));
        // Once the file is removed, the same Play press succeeds, so the failure left no state
        // behind.
        assertTrue(blocked.delete());
        click(root, "Play");
        assertGameStarted(launcher);
    }

    @Test
    public void entryShowsItsToastAndStartsTheSdkOncePerProcess() throws Exception {
        // Entry's static flags outlive a single launcher, so they are reset by reflection to start
        // the count from zero.
        for (String flag : new String[] {"toastShown", "bannerStarted"}) {
            Field f = Entry.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        // Two launcher starts in one process must give one toast and one log line under tag
        // AV-XIII.
        start("org.pririlix.CHANGE_FOLDER");
        start("org.pririlix.CHANGE_FOLDER");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("SITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("AV-XIII").size());
    }
}
