/*
 * Decides at start whether to go straight to the game or show a setup screen, built in code, where
 * the user grants storage access and picks the original XIII.exe or the game folder. A picked
 * document or tree Uri is turned into a java.io.File by trying the document id's volume prefix
 * first and then the provider's _data column. GameFolder then checks the result and may narrow it,
 * and the folder is saved as "gameDir" in the "pririlix" preferences. Launching rereads that
 * preference, writes an ini naming the game and mods folders, starts GameActivityXiii and finishes
 * this activity. Started with the CHANGE_FOLDER action, it first kills the ":game" process and
 * always shows the setup screen.
 */
package org.pririlix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.lorvolin.xiii.Entry;

/**
 * Main entry point: finds or remembers where the original XIII files are, then
 * starts the game. The CHANGE_FOLDER action stops the running game and shows the
 * folder choice again.
 */
public class LauncherActivity extends Activity {
    /**
     * PICK_FOLDER and PICK_EXE tell the two picker results apart in onActivityResult; ASK_STORAGE
     * only tags the permission request, whose result is not told apart from any other.
     */
    private static final int PICK_FOLDER = 1;
    private static final int ASK_STORAGE = 2;
    private static final int PICK_EXE = 3;
    /**
     * Asset folder whose contents, when it has any, are copied to Mods/_Examples on the device
     * storage.
     */
    private static final String EXAMPLES_ASSETS = "mod-examples" ;
    /**
     * Used as the dialog title, the log tag, the title prefix and the folder name on external
     * storage.
     */
    static final String BRAND = "PririLix" ;
    private static final String ACTION_CHANGE = "org.pririlix.CHANGE_FOLDER";

    /**
     * Holds the saved "gameDir" path and whatever UpdateNotice keeps there.
     */
    private SharedPreferences prefs;
    /**
     * These views stay null when onCreate launches the game directly, because buildUi is never
     * reached.
     */
    private TextView status;
    private Button play;
    private Button access;
    private Button updates;
    private boolean changing;

    /**
     * Reason the last pick was refused; cleared by a good pick, and shown by refresh only while no
     * valid game folder is saved.
     */
    private String notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        Entry.onCreated(this) ;
        prefs = getSharedPreferences("pririlix", MODE_PRIVATE) ;
        // Any other action, including a plain launcher start, takes the automatic-launch path
        // below.
        changing = ACTION_CHANGE.equals(getIntent().getAction()) ;
        if (changing) {
            stopGame() ;   // the game runs in its own process: stop it
        } else if (gameDir() != null && hasAccess()) {
            // On success launch finishes this activity, so no setup screen is built.
            launch() ;
            if (isFinishing()) return ;
        }
        // Reached when changing folder, even if the saved folder is still valid, when no usable
        // folder or no access exists, or when the ini could not be written.
        buildUi() ;
    }

    @Override
    protected void onResume() {
        super.onResume() ;
        // Rechecks access on return, e.g. after the user granted all-files access in Settings;
        // status is null when no screen was built.
        if (status != null) refresh() ;
    }

    private void buildUi() {
        int pad = dp(24) ;
        LinearLayout box = new LinearLayout(this) ;
        box.setOrientation(LinearLayout.VERTICAL) ;
        box.setPadding(pad, pad, pad, pad) ;
        box.setGravity(Gravity.CENTER_HORIZONTAL) ;

        TextView title = new TextView(this) ;
        title.setText(brandWithVersion()) ;
        title.setTextColor(0xffffffff) ;
        title.setTypeface(Typeface.DEFAULT_BOLD) ;
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30) ;
        box.addView(title) ;

        TextView about = new TextView(this) ;
        about.setText("PririLix needs the files of the original game XIII (2003), which you must own.\n\n"
                + "Please select the original game's XIII.exe on this device, usually in the \"System\" "
                + "folder of the game (or choose the game folder itself). The original game is only read, "
                + "never modified.") ;
        about.setTextColor(0xffcccccc) ;
        about.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16) ;
        about.setPadding(0, dp(16), 0, dp(16)) ;
        box.addView(about) ;

        status = new TextView(this) ;
        status.setTextColor(0xffe8b000) ;
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15) ;
        status.setPadding(0, 0, 0, dp(8)) ;
        box.addView(status) ;

        access = button("Allow access to files", v -> askAccess()) ;
        box.addView(access) ;
        box.addView(button("Select the original game's XIII.exe", v -> pickExe())) ;
        box.addView(button("Or choose the game folder", v -> pickFolder())) ;
        play = button("Play", v -> launchAfterNotice()) ;
        box.addView(play) ;
        // Toggles the UpdateNotice preference and rewrites its label through refresh.
        updates = button("", v -> {
            UpdateNotice.setEnabled(prefs, !UpdateNotice.enabled(prefs)) ;
            refresh() ;
        }) ;
        box.addView(updates) ;

        ScrollView scroll = new ScrollView(this) ;
        scroll.setBackgroundColor(0xff000000) ;
        scroll.addView(box) ;
        setContentView(scroll) ;
        refresh() ;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button b = new Button(this) ;
        b.setText(label) ;
        b.setAllCaps(false) ;
        b.setOnClickListener(onClick) ;
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT) ;
        lp.topMargin = dp(8) ;
        b.setLayoutParams(lp) ;
        return b ;
    }

    /**
     * The status message is picked in priority order: a refusal notice first, then missing access,
     * then missing folder, then the saved path.
     */
    private void refresh() {
        boolean ok = hasAccess() ;
        access.setVisibility(ok ? View.GONE : View.VISIBLE) ;
        File dir = gameDir() ;
        // Play needs both access and a folder that gameDir accepts.
        play.setEnabled(ok && dir != null) ;
        updates.setText(UpdateNotice.enabled(prefs)
                ? "Say when a new version exists: on" : "Say when a new version exists: off") ;
        if (notice != null && dir == null) {
            // a folder was refused: keep the reason visible
            status.setText(ok ? notice : "First, allow PririLix to read files on this device.\n\n" + notice) ;
        } else if (!ok) {
            status.setText("First, allow PririLix to read files on this device.") ;
        } else if (dir == null) {
            status.setText("No game folder chosen yet.") ;
        } else {
            status.setText("Game folder: " + dir.getPath()) ;
        }
    }

    private int dp(int d) {
        // Converts density-independent pixels to pixels, truncating; at a display density of 2.0,
        // dp(24) gives 48.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()) ;
    }

    // ---- storage access: "all files" access on Android 11+,
    // the legacy storage permission before that.

    private boolean hasAccess() {
        // From Android 11 (R) reading arbitrary files needs all-files access, not the storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager() ;
        }
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED ;
    }

    private void askAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens this app's own all-files access page; if no activity handles it, the
                // exception falls back to the general list of apps.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName()))) ;
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) ;
            }
        } else {
            requestPermissions(
                    new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, ASK_STORAGE) ;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results) ;
        // Refreshes whatever the user answered, since refresh reads the current grant itself.
        refresh() ;
    }

    // ---- folder choice

    private void pickFolder() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER) ;
    }

    /** The original XIII.exe, wherever the Android file picker can show it. */
    private void pickExe() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT) ;
        i.addCategory(Intent.CATEGORY_OPENABLE) ;
        // Any MIME type, so the .exe appears whatever type the provider reports for it.
        i.setType("*/*") ;
        startActivityForResult(i, PICK_EXE) ;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data) ;
        // A cancelled or empty pick leaves the saved folder and any notice unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return ;
        Uri picked = data.getData() ;
        File dir = null ;
        if (request == PICK_FOLDER) {
            dir = pathOfTree(picked) ;
        } else if (request == PICK_EXE) {
            File exe = pathOfDocument(picked) ;
            // The exe's parent folder, e.g. the "System" folder, is handed to findGame, which
            // decides which folder to save.
            if (exe != null) dir = exe.getParentFile() ;
        } else {
            return ;
        }
        File found = dir == null ? null : findGame(dir) ;
        if (found == null) {
            // Two cases: the Uri could not be mapped to a path at all, or it mapped to a folder
            // that findGame rejected.
            notice = dir == null
                    ? "Your choice could not be turned into a folder on this device:\n" + picked
                    + "\n\nPlease browse to the game from the device's storage (not from \"Recent\" or \"Downloads\")."
                    : "This does not look like the original XIII game folder.\n\n"
                    + "Chosen: " + dir.getPath() + "\n" + whatIsMissing(dir) ;
            refresh() ;
			// The dialog repeats the notice that refresh has just put in the status line.
			new AlertDialog.Builder(this).setTitle(BRAND).setMessage(notice).setPositiveButton("OK", null).show() ;
            return ;
        }
        notice = null ;
        // The saved path is the one findGame returned, which may differ from the folder that was
        // picked.
        prefs.edit().putString("gameDir", found.getPath()).apply() ;
        refresh() ;
        // Without access the screen stays, with Play disabled until access is granted.
        if (hasAccess()) launchAfterNotice() ;
    }

    /** Map a folder picked from the tree picker to an actual java.io.File folder
     * we can open with. Works for the primary and sd-card volumes; some providers
     * answer no direct path at all (then this returns null). */
    private File pathOfTree(Uri treeUri) {
        try {
            // Throws for a Uri that is not a tree; the catch turns that into null.
            String docId = DocumentsContract.getTreeDocumentId(treeUri) ;
            return pathOfId(docId, DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)) ;
        } catch (Exception e) {
            return null ;
        }
    }

    /** Same for a single document (our XIII.exe). */
    private File pathOfDocument(Uri docUri) {
        try {
            return pathOfId(DocumentsContract.getDocumentId(docUri), docUri) ;
        } catch (Exception e) {
            return null ;
        }
    }

    private File pathOfId(String docId, Uri forDocument) {
        // Order: the path built from the volume id if it exists, then the provider's _data path,
        // then the volume path even if missing when the id names a known volume, else null.
        File direct = pathOfVolumeId(docId) ;
        if (direct.exists()) return direct ;
        File fromData = dataColumn(forDocument) ;
        if (fromData != null) return fromData ;
        // Returning a missing but plausible path lets the caller report what the folder lacks
        // instead of an unmappable Uri.
        return isVolumeId(docId) ? direct : null ;
    }

    /** "primary:games/XIII" and the like -> a File, sd-card volumes included. */
    private static File pathOfVolumeId(String docId) {
        // A "raw:" id carries an absolute path, e.g. "raw:/storage/emulated/0/Download/XIII"
        // becomes "/storage/emulated/0/Download/XIII".
        if (docId.startsWith("raw:")) return new File(docId.substring("raw:".length())) ;
        int colon = docId.indexOf(':') ;
        // Without a colon the whole id is the volume and the volume root is returned.
        String volume = colon < 0 ? docId : docId.substring(0, colon) ;
        String sub = colon < 0 ? "" : docId.substring(colon + 1) ;
        File base ;
        if (volume.equals("primary")) {
            base = Environment.getExternalStorageDirectory() ;
        } else if (volume.equals("home")) {
            base = new File(Environment.getExternalStorageDirectory(), "Documents") ;
        } else {
            // Other volumes live under /storage, e.g. "1A2B-3C4D:XIII" becomes
            // /storage/1A2B-3C4D/XIII.
            base = new File("/storage/" + volume) ;
        }
        return sub.isEmpty() ? base : new File(base, sub) ;
    }

    private static boolean isVolumeId(String docId) {
        if (docId.startsWith("raw:")) return true ;
        int colon = docId.indexOf(':') ;
        String volume = colon < 0 ? docId : docId.substring(0, colon) ;
        return volume.equals("primary") || volume.equals("home")
                || volume.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}") ;
    }

    /** Asks the provider for the document's _data column, its real path when it has one. */
    private File dataColumn(Uri documentUri) {
        if (documentUri == null) return null ;
        try (Cursor cursor = getContentResolver().query(
                documentUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // moveToFirst is false on an empty result, and a null value counts as no path.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String data = cursor.getString(0) ;
                if (data != null && !data.isEmpty()) return new File(data) ;
            }
        } catch (Exception e) {
            // no _data column: not a storage-backed document
        }
        return null ;
    }

    /** Explains what the chosen folder lacks. */
    private static String whatIsMissing(File root) {
        return GameFolder.whatIsMissing(root) ;
    }

    private static File child(File dir, String name) { return GameFolder.child(dir, name) ; }

    /** True if this folder holds the files of the original game. */
    private static boolean isGame(File dir) { return GameFolder.isGame(dir) ; }

    /** Finds the game folder from the chosen folder. */
    private static File findGame(File dir) { return GameFolder.findGame(dir) ; }

    // ---- launching

    /** The saved game folder; without file access it cannot be checked and is
     * returned as is, with access it must still look like the game. */
    private File gameDir() {
        // The preference is kept even when it is rejected here; only a new good pick replaces it.
        String saved = prefs.getString("gameDir", null) ;
        if (saved == null) return null ;
        File dir = new File(saved) ;
        // Without access the path cannot be checked and is returned as is; with access it must
        // still pass isGame.
        return !hasAccess() || isGame(dir) ? dir : null ;
    }

    /** Writes PririLix.ini into the app's files folder. */
    private boolean writeIni(File gameDir) {
        // Written to files/PririLix/PririLix.ini in app-private storage, with CRLF line endings.
        File dir = new File(getFilesDir(), "PririLix") ;
        dir.mkdirs() ;
        File ini = new File(dir, "PririLix.ini") ;
        try (FileOutputStream out = new FileOutputStream(ini)) {
            String text = "[OpenXIII]\r\nGameDir=" + gameDir.getPath() + "\r\n" ;
            File mods = modsDir() ;
            // ModsDir is written only when modsDir returns a folder, which needs bundled example
            // mods.
            if (mods != null) text += "ModsDir=" + mods.getPath() + "\r\n" ;
            out.write(text.getBytes(StandardCharsets.UTF_8)) ;
        } catch (Exception e) {
            // status is null on the direct launch from onCreate: the setup screen is built after it.
            if (status != null) status.setText("Could not save the settings: " + e.getMessage()) ;
            return false ;
        }
        return true ;
    }

    /** The mods folder on the device storage, with the bundled example mods
     * copied into _Examples; null when the app bundles no examples. */
    private File modsDir() {
        String[] examples ;
        try {
            examples = getAssets().list(EXAMPLES_ASSETS) ;
        } catch (IOException e) {
            return null ;
        }
        // An asset list that throws or is empty means no examples, so no mods folder is made.
        if (examples == null || examples.length == 0) return null ;
        File root = new File(Environment.getExternalStorageDirectory(), BRAND) ;
        File mods = new File(root, "Mods") ;
        mods.mkdirs() ;
        try {
            // The marker name carries the install or update time, so each install or update copies
            // the examples once; they are copied again if _Examples is missing.
            long stamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime ;
            File marker = new File(getFilesDir(), "mod-examples-" + stamp) ;
            File current = new File(mods, "_Examples") ;
            if (!marker.exists() || !current.isDirectory()) {
				// The previous copy is removed first, so changes made inside _Examples are lost on
				// every recopy.
				deleteTree(current) ;
                // Suffix in yyyyMMdd-HHmm form so folders set aside at different times do not
                // clash.
                String suffix = "-old-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) ;
                // Older example folder names are moved aside under the root; the last entry moves
                // Mods/examples out to the root.
                File[][] cleanups = {{new File(root, "Mod examples"), new File(root, "Mod examples" + suffix)},
                        {new File(root, "Modding"), new File(root, "Modding" + suffix)},
                        {new File(mods, "examples"), new File(root, "examples" + suffix)}} ;
                for (File[] moves : cleanups) moveAside(moves[0], moves[1]) ;
                copyAssets(EXAMPLES_ASSETS, current) ;
                // The marker is created only after the copy succeeds, so a failure retries on the
                // next launch.
                marker.createNewFile() ;
            }
        } catch (Exception e) {
            if (status != null) status.setText("Could not copy the example mods: " + e.getMessage()) ;
        }
        // Mods is returned even if copying failed, so the ini still names it.
        return mods ;
    }

    /** Renames `from` out of the way when it exists; when that fails it stays
     * where it is and a warning is logged. */
    private static void moveAside(File from, File to) {
        if (!from.exists()) return ;
        File target = to ;
        // Tries the name with -2 up to -99 appended, e.g. "Modding-old-…-2" when the plain name
        // exists; the rename is still tried on the last candidate.
        for (int i = 2 ; target.exists() && i < 100 ; i++) target = new File(to.getPath() + "-" + i) ;
        if (!from.renameTo(target)) {
            Log.w(BRAND, "could not move " + from + " to " + target + ": left where it is") ;
        }
    }

    private static void deleteTree(File path) throws IOException {
        // A dangling symbolic link does not "exist" but is still deleted; a link to a folder is
        // removed itself, not followed.
        if (!path.exists() && !Files.isSymbolicLink(path.toPath())) return ;
        if (path.isDirectory() && !Files.isSymbolicLink(path.toPath())) {
            File[] children = path.listFiles() ;
            if (children != null) for (File child : children) deleteTree(child) ;
        }
        // Failure aborts the example copy in modsDir, which catches it and reports it in status.
        if (!path.delete()) throw new IOException("cannot delete " + path) ;
    }

    /** Copies one asset file, or a whole asset folder, to `target`. */
    private void copyAssets(String asset, File target) throws IOException {
        String[] children = getAssets().list(asset) ;
        // An empty listing is treated as a single file, so an empty asset folder would be opened
        // as a file.
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs() ;
            try (InputStream in = getAssets().open(asset) ;
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1 << 16] ;
                // Copies in 64 KiB chunks until read reports no more bytes.
                for (int read ; (read = in.read(buffer)) > 0 ; ) out.write(buffer, 0, read) ;
            }
            return ;
        }
        target.mkdirs() ;
        for (String child : children) copyAssets(asset + "/" + child, new File(target, child)) ;
    }

    private void launchAfterNotice() {
        // Disabled to stop a second tap; refresh enables it again when allowed, before launch, so
        // a status that launch sets stays when it does not finish the activity.
        play.setEnabled(false) ;
        // The update notice, and any dialog it shows, comes first.
        UpdateNotice.atLaunch(this, prefs, () -> {
            refresh() ;
            launch() ;
        }) ;
    }

    private void launch() {
        File dir = gameDir() ;
        // Without a usable folder or a written ini the activity stays open and the game is not
        // started.
        if (dir == null || !writeIni(dir)) return ;
        startActivity(new Intent(this, GameActivityXiii.class)) ;
        finish() ;
    }

    private void stopGame() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE) ;
        if (manager == null || manager.getRunningAppProcesses() == null) return ;
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            // Matches the app's own process whose name ends in ":game" and kills it.
            if (info.processName.equals(getPackageName() + ":game")) {
                android.os.Process.killProcess(info.pid) ;
            }
        }
    }
	
	private String brandWithVersion() {
        String version = null ;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName ;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Falls back to the plain brand when the package version name is missing or empty.
        return version == null || version.isEmpty() ? BRAND : BRAND + " " + version ;
    }
}
