/*
 * Runs the engine inside a GameActivity and layers Android views over its surface: touch controls,
 * a loading panel, and a text keyboard with its bar. Gamepad input is routed to Gamepads before
 * GameActivity sees it. After onCreate, a main-thread Runnable polls NativeInput every 200 ms and
 * acts on what the engine asks for: it shows or hides the controls, resizes the surface, updates
 * the loading panel and opens the folder picker. A background thread hands the picked files to the
 * engine as raw file descriptors. onDestroy stops the poll and releases the display listener, the
 * gamepads and the multicast lock.
 */
package org.pririlix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.androidgamesdk.GameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PririLix's activity: hosts the engine on the GameActivity surface, with touch
 * controls, a text keyboard, gamepads and a loading screen over it.
 *
 * <p>On screens taller than {@value #RENDER_HEIGHT} pixels the surface is
 * rendered at that height, keeping the screen's aspect. The view's on-screen
 * rect is reported to the engine so the game's cursor tracks the finger.
 */
public class GameActivityXiii extends GameActivity {

    /**
     * Request code that onActivityResult matches to tell the folder picker's result apart from any
     * other result.
     */
    private static final int PICK_FOLDER = 13;

    /**
     * Surface buffer height used only when the screen's short side is larger than this; smaller
     * screens keep their native buffer size.
     */
    private static final int RENDER_HEIGHT = 600;

    /** Physical screen size (long, short side). */
    private int screenW;
    /**
     * Short side. Together with screenW it gives the area applySurface fits into before the
     * surface's parent has been laid out.
     */
    private int screenH;

    private TouchControls controls;
    private TextKeyboard keyboard;
    private Gamepads gamepads;
    private View loadingScreen;
    /**
     * Lives inside loadingScreen and is set by makeLoadingScreen, so it is non-null whenever
     * loadingScreen is.
     */
    private TextView loadingPercent;
    /** Held while the game runs so LAN broadcast packets reach it over Wi-Fi. */
    private WifiManager.MulticastLock multicast;
    /**
     * Kept so onDestroy can unregister it; null when registration failed.
     */
    private DisplayManager.DisplayListener displayListener;
    /**
     * Main-looper handler that runs the watchCapture poll and receives display-change callbacks,
     * so both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Scratch for {@link #reportViewRect}, reused to avoid allocating. */
    private final int[] viewOnScreen = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draw under the cutout on Android 9+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges mode lets the window extend into the cutout on the short edges, so the
            // surface can cover the whole panel.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Called again from onWindowFocusChanged each time focus returns.
        hideSystemBars();
        // Present at the panel's fastest refresh rate.
        preferHighestRefreshRate();
        // Physical screen size, not the window metrics.
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the area the system bars occupy, so the size is the full panel
        // whatever state the bars are in.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Stored landscape-first whatever the current orientation: a portrait report of 1080x2400
        // gives screenW 2400 and screenH 1080.
        screenW = Math.max(dm.widthPixels, dm.heightPixels);
        screenH = shortSide;
        try {
            // If the native library is not linked yet, the error is swallowed and this size is not
            // sent again from here.
            NativeInput.screenSize(screenW, shortSide);
        } catch (UnsatisfiedLinkError ignored) {
            // Native not ready yet.
        }

        // Black behind a surface that does not fill the window.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // An opaque format means the surface carries no alpha channel to blend with the views
        // behind it.
        mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        // Example: a 2400x1080 panel gives renderWidth round(1440000 / 1080f) = 1333, so the
        // buffer is 1333x600 and is scaled up to the view. A 1280x540 panel keeps its native size.
        if (shortSide > RENDER_HEIGHT) {
            // Render at a fixed height, keeping the screen's aspect.
            int renderWidth = Math.round(screenW * RENDER_HEIGHT / (float) shortSide);
            mSurfaceView.getHolder().setFixedSize(renderWidth, RENDER_HEIGHT);
        }
        // Report the view's rect to the engine whenever its layout changes.
        mSurfaceView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> reportViewRect());

        controls = new TouchControls(this);
        // Report the view's screen position just before injecting a touch.
        controls.setBeforeDown(this::reportViewRect);
        // Content views stack in the order they are added: the controls above the surface, the
        // loading panel above the controls, then the keyboard and its bar on top.
        addContentView(controls, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until the engine captures input.
        controls.setControlsShown(false);

        // Full-screen loading panel over the touch overlay.
        loadingScreen = makeLoadingScreen();
        addContentView(loadingScreen, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The text keyboard for console input, plus its bar.
        keyboard = new TextKeyboard(this);
        // The keyboard view itself gets a 1x1 box; its bar is added as a separate content view
        // below.
        addContentView(keyboard, new ViewGroup.LayoutParams(1, 1));
        // The bar sits top-center.
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // 84 dp converted to pixels with the display density, e.g. 84 * 2.75 = 231 px on a 2.75
        // density screen.
        barLp.topMargin = Math.round(84 * getResources().getDisplayMetrics().density);
        addContentView(keyboard.bar(), barLp);

        // Starts the self-reposting poll, which first runs after onCreate returns. The poll uses
        // controls and keyboard without null checks, so both must be created before this post.
        handler.post(watchCapture);

        // External gamepads; their mode switches the touch controls.
        gamepads = new Gamepads(this);
        // Each mode that the gamepads report is forwarded straight to the touch controls.
        gamepads.setListener(mode -> controls.setGamepadMode(mode));

        // A Wi-Fi interface drops multicast/broadcast packets while the app does
        // not hold a multicast lock.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A device without a Wi-Fi service leaves multicast null, and onDestroy checks for
            // that.
            if (wm != null) {
                multicast = wm.createMulticastLock("pririlix-lan");
                // Not reference-counted, so a single release frees the lock however many times it
                // was acquired; this matches the single release in onDestroy.
                multicast.setReferenceCounted(false);
                multicast.acquire();
            }
        } catch (RuntimeException ignored) {
            // No Wi-Fi: single-player still works.
            multicast = null;
        }
    }

    /**
     * The full-screen wait panel: a spinner with the load percentage under it.
     */
    private View makeLoadingScreen() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.BLACK);
        // Swallows the clicks that would press the game's UI underneath.
        panel.setClickable(true);

        // Uses the platform's large spinner style. It is indeterminate because the percentage is
        // shown as text below it.
        ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminate(true);
        panel.addView(spinner);

        // The text starts empty and stays so until the first non-negative percentage is reported.
        loadingPercent = new TextView(this);
        loadingPercent.setTextColor(Color.WHITE);
        loadingPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        loadingPercent.setGravity(Gravity.CENTER);
        // 16 dp of top padding, converted to pixels, separates the text from the spinner.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        loadingPercent.setPadding(0, pad, 0, 0);
        panel.addView(loadingPercent);

        return panel;
    }

    /** Shows the percentage the engine reports, removes the panel on -1. */
    private void updateLoadingScreen() {
        // Once hidden, the panel is never shown again, so every later poll returns here without
        // asking the engine.
        if (loadingScreen == null || loadingScreen.getVisibility() == View.GONE) {
            return;
        }
        // Starts at -1, so when the native side is not linked the panel is removed on the first
        // poll.
        int percent = -1;
        try {
            percent = NativeInput.loading();
        } catch (UnsatisfiedLinkError ignored) {
            // Native not ready yet.
        }
        // Only -1 hides the panel; other negative values leave the panel and its text unchanged. A
        // report of 42 shows "42 %".
        if (percent == -1) {
            loadingScreen.setVisibility(View.GONE);
        } else if (percent >= 0) {
            loadingPercent.setText(percent + " %");
        }
    }

    /** Publishes the surface view's current screen rect to the engine. */
    private void reportViewRect() {
        int vw = mSurfaceView.getWidth();
        int vh = mSurfaceView.getHeight();
        // Skipped before the first layout, while the size is still 0; the layout-change listener
        // reports the rect once the view is sized.
        if (vw > 0 && vh > 0) {
            // Screen coordinates include the centering offset from applySurface; for example, a
            // 1440-wide view on a 2400-wide screen is reported at x 480.
            mSurfaceView.getLocationOnScreen(viewOnScreen);
            try {
                NativeInput.viewRect(viewOnScreen[0], viewOnScreen[1], vw, vh);
            } catch (UnsatisfiedLinkError ignored) {
                // Native not ready yet.
            }
        }
    }

    /** Opens the Storage Access Framework folder picker. */
    private void pickFolder() {
        // Tree picker: its result is a document tree URI, which answerFolder then queries through
        // DocumentsContract.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, PICK_FOLDER);
        } catch (ActivityNotFoundException none) {
            // When no app can handle the intent, the engine is told the pick failed and gets no
            // descriptor.
            NativeInput.pickedFolderEnd(false, -1);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Any other request code goes to GameActivity's own handling.
        if (request != PICK_FOLDER) {
            super.onActivityResult(request, result, data);
            return;
        }
        // A cancelled pick and a result without data both end as a failed pick.
        Uri tree = (result == RESULT_OK && data != null) ? data.getData() : null;
        if (tree == null) {
            NativeInput.pickedFolderEnd(false, -1);
            return;
        }
        // Provider queries and fd opening run off the UI thread.
        new Thread(() -> answerFolder(tree), "pick-folder").start();
    }

    /**
     * Runs on the pick-folder thread. The engine gets one pickedFolderFile call per wanted path,
     * in the order of its list, each with a descriptor or -1. A final pickedFolderEnd(true, fd)
     * follows. fd is -1 unless the single-.iso fallback opened a file, and the pick is reported
     * with true even when nothing was found.
     */
    private void answerFolder(Uri tree) {
        // The files the engine wants; [0] is probed to find the game folder.
        String[] wanted = NativeInput.folderFiles().split("\n");
        // The root document id of the tree; every child listing below starts from it.
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        DocumentFolder root = new DocumentFolder(tree, treeId);

        // Pick the folder that actually holds the game: the chosen one, or a
        // single unambiguous subfolder.
        DocumentFolder gameFolder = null;
        // The picked folder is probed first, and each level of find() is a fresh provider query.
        if (root.find(wanted[0]) != null) {
            gameFolder = root;
        } else {
            // Example: if the picked folder holds Game/ and Backup/, and both contain wanted[0],
            // the second match resets gameFolder to null and the .iso fallback runs.
            for (String[] child : root.children()) {
                // Only rows with the directory MIME type become candidates.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2])) {
                    DocumentFolder candidate = new DocumentFolder(tree, child[0]);
                    if (candidate.find(wanted[0]) != null) {
                        if (gameFolder != null) {
                            // More than one: ambiguous.
                            gameFolder = null;
                            break;
                        }
                        gameFolder = candidate;
                    }
                }
            }
        }

        // Stays -1 when a game folder was found, because its files go through pickedFolderFile
        // instead.
        int fd = -1;
        if (gameFolder != null) {
            for (String relative : wanted) {
                // Each path is opened relative to the game folder. When any part is missing, -1 is
                // passed, so the engine still gets one call per wanted entry.
                NativeInput.pickedFolderFile(gameFolder.open(relative));
            }
        } else {
            // No game folder: open the picked folder's .iso if it holds exactly one.
            String onlyIso = null;
            int isoCount = 0;
            for (String[] child : root.children()) {
                // Matches .iso in display names without regard to case, only among the picked
                // folder's direct children. Directories are excluded.
                if (child[1].toLowerCase(Locale.ROOT).endsWith(".iso")
                        && !DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2])) {
                    isoCount++;
                    onlyIso = child[0];
                }
            }
            // Two or more .iso files, just like none, leave fd at -1.
            if (isoCount == 1) {
                fd = root.openDocument(onlyIso);
            }
        }
        NativeInput.pickedFolderEnd(true, fd);
    }

    /** A folder inside a picked document tree, by document id. */
    private final class DocumentFolder {

        /**
         * The tree URI under which every child listing and document URI is built, with id as the
         * parent document.
         */
        final Uri tree;
        final String id;

        DocumentFolder(Uri tree, String id) {
            this.tree = tree;
            this.id = id;
        }

        /** The folder's rows: {@code [id, name, mime]}. */
        List<String[]> children() {
            // Every call queries the provider again and nothing is cached, so child() and each
            // level of open() cost one query.
            List<String[]> out = new ArrayList<>();
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
            String[] cols = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE };
            try (Cursor cursor = getContentResolver().query(
                    uri, cols, null, null, null)) {
                // A null cursor yields an empty list.
                while (cursor != null && cursor.moveToNext()) {
                    out.add(new String[] { cursor.getString(0), cursor.getString(1),
                            cursor.getString(2) });
                }
            } catch (Exception ignored) {
                // a failing provider ends the listing
            }
            // After a provider failure, the rows read before it are still returned.
            return out;
        }

        /** A direct child's id, by name, case-insensitive. */
        String child(String name) {
            for (String[] row : children()) {
                // Rows with a null display name are skipped. When several names differ only in
                // case, the first one in provider order wins.
                if (row[1] != null && row[1].equalsIgnoreCase(name)) {
                    return row[0];
                }
            }
            return null;
        }

        /** Open "Sub/Dir/file"; -1 when a part is missing. */
        int open(String path) {
            String document = find(path);
            return document == null ? -1 : openDocument(document);
        }

        /** The id of "Sub/Dir/file": one listing per level; null when a part is missing. */
        String find(String path) {
            String parent = this.id;
            // Example: "System/Engine.u" lists this folder to find System, then lists System to
            // find Engine.u, and returns that document's id.
            for (String name : path.split("/")) {
                String next = new DocumentFolder(tree, parent).child(name);
                if (next == null) {
                    return null;
                }
                parent = next;
            }
            return parent;
        }

        int openDocument(String documentId) {
            try {
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(doc, "r");
                // Opened read-only. detachFd hands out the raw descriptor, and the
                // ParcelFileDescriptor no longer closes it, so ownership passes to whoever
                // receives the int.
                return pfd != null ? pfd.detachFd() : -1;
            } catch (Exception error) {
                // Any exception, such as a missing document, becomes -1.
                return -1;
            }
        }
    }

    /** Sets the surface buffer to the size the engine asks for, and fits the view
     *  to that aspect inside its parent (the screen before layout), centered. */
    private void applySurface(int width, int height) {
        // A zero or negative size is ignored, which also keeps the aspect division below from
        // dividing by zero.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The buffer takes the engine's exact size; the view is then shaped to that aspect so the
        // image is not stretched.
        mSurfaceView.getHolder().setFixedSize(width, height);

        View parent = (View) mSurfaceView.getParent();
        // Before the parent is laid out its size is 0, so the stored landscape screen size is used
        // instead.
        int areaW = (parent != null && parent.getWidth() > 0) ? parent.getWidth() : screenW;
        int areaH = (parent != null && parent.getHeight() > 0) ? parent.getHeight() : screenH;
        final float targetAspect = width / (float) height;
        float areaAspect = areaW / (float) areaH;
        int dstW;
        int dstH;
        // The 1% margin on each side treats near-equal aspects as a match. Example: area 2400x1080
        // (aspect 2.22) and an engine request of 640x480 (1.33). Since 1.33 < 2.20, the view
        // becomes 1440x1080, centered with 480 px of black on each side.
        if (targetAspect < areaAspect * 0.99f) {
            // Taller than the area: fit it to the height.
            dstH = areaH;
            dstW = Math.round(areaH * targetAspect);
        } else if (targetAspect > areaAspect * 1.01f) {
            // Wider than the area: fit it to the width.
            dstW = areaW;
            dstH = Math.round(areaW / targetAspect);
        } else {
            // Close enough: fill the area.
            dstW = areaW;
            dstH = areaH;
        }
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // A side equal to the area becomes MATCH_PARENT so it keeps following the parent; only
            // the narrowed side gets a fixed pixel size.
            flp.width = (dstW == areaW) ? ViewGroup.LayoutParams.MATCH_PARENT : dstW;
            flp.height = (dstH == areaH) ? ViewGroup.LayoutParams.MATCH_PARENT : dstH;
            flp.gravity = Gravity.CENTER;
            mSurfaceView.setLayoutParams(flp);
        } else {
            // Layout params of any other type are replaced by new FrameLayout params with the same
            // sizes and centering.
            mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                (dstW == areaW) ? ViewGroup.LayoutParams.MATCH_PARENT : dstW,
                (dstH == areaH) ? ViewGroup.LayoutParams.MATCH_PARENT : dstH,
                Gravity.CENTER));
        }
    }

    /** Asks for the mode with the highest refresh rate among those of the current
     *  physical resolution, then tells the engine the actual rate. */
    private void preferHighestRefreshRate() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode best = current;
            // Only modes with the current physical resolution qualify, so the choice never changes
            // resolution. For example, 60, 90 and 120 Hz modes at the same size give 120 Hz.
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // preferredDisplayModeId is only a request and the system may grant another rate. That
            // is why tellDisplayRate reads the rate actually in use afterwards.
            attrs.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(attrs);
            Log.i("PririLix", "display: refresh rate " + best.getRefreshRate() + " Hz asked (current " + current.getRefreshRate() + " Hz)");
        } catch (RuntimeException error) {
            // A failure here is only logged; the engine is still told the current rate below.
            Log.w("PririLix", "display: refresh rate not set: " + error);
        }
        tellDisplayRate();

        // Tell the engine again whenever the display changes.
        try {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayListener = new DisplayManager.DisplayListener() {
                // Any display change makes the code read the default display's rate again; added
                // and removed displays are ignored.
                @Override public void onDisplayChanged(int id) { tellDisplayRate(); }
                @Override public void onDisplayAdded(int id) { }
                @Override public void onDisplayRemoved(int id) { }
            };
            // Callbacks are delivered on the handler's main looper.
            dm.registerDisplayListener(displayListener, handler);
        } catch (RuntimeException error) {
            // null tells onDestroy that there is nothing to unregister.
            displayListener = null;
        }
    }

    /** Reports the display's current refresh rate to the engine. */
    private void tellDisplayRate() {
        try {
            // Reads the rate the display is actually using now. Failures, including a native side
            // that is not linked yet, are dropped, and the next display change tries again.
            float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
            NativeInput.displayRate(hz);
            Log.i("PririLix", "display: refresh rate " + hz + " Hz");
        } catch (RuntimeException | UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending poll, so watchCapture does not run again after this point.
        handler.removeCallbacks(watchCapture);
        if (displayListener != null) {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(displayListener);
        }
        if (gamepads != null) {
            gamepads.close();
        }
        // Released only if the lock was acquired and is still held.
        if (multicast != null && multicast.isHeld()) {
            multicast.release();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Bars brought back by a swipe or by another window are hidden again when focus
            // returns.
            hideSystemBars();
        } else if (controls != null) {
            // Release held controls: their release would not reach the game.
            controls.releaseAll();
        }
    }

    /** Physical buttons: gamepads first, then Back, which becomes the game's Escape. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Gamepads see every key first; a key they consume never reaches the Back handling or
        // GameActivity.
        if (gamepads != null && gamepads.onKey(event)) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // An open console is closed with Back before reaching the game.
            if (keyboard != null && keyboard.consoleOpen()) {
                // Both DOWN and UP are consumed, but the console closes only on UP. The UP of that
                // same press therefore cannot fall through afterwards as an Escape release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    keyboard.closeConsole();
                }
                return true;
            }
            // Back is Escape (27); repeats are not sent.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // A long press sends one Escape down and one Escape up; repeated DOWN events are
                // consumed without any call.
                NativeInput.key(27, true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                NativeInput.key(27, false);
            }
            // Back never reaches GameActivity, so the system's default Back handling does not run.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Every lifted finger is passed to the keyboard as a tap. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_UP fires only when the last pointer lifts. Earlier lifts in a multi-touch gesture
        // arrive as ACTION_POINTER_UP and are not passed to the keyboard. The event reaches the
        // views either way.
        if (keyboard != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            keyboard.onTap();
        }
        return super.dispatchTouchEvent(event);
    }

    /** Gamepad sticks arrive as motion events, not keys. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Motion that the gamepads do not consume falls through to GameActivity.
        if (gamepads != null && gamepads.onMotion(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private void hideSystemBars() {
        View decor = getWindow().getDecorView();
        // Edge to edge, system bars hidden until swiped in.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Bars swiped in show only for a while and then hide again without the app acting.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Polls the engine every 200 ms: input capture, view rect, surface size,
     *  keyboard, loading progress and folder picker requests. */
    private final Runnable watchCapture = new Runnable() {
        @Override
        public void run() {
            // Defaults to false, so the controls stay hidden while the native side is not linked.
            boolean captured = false;
            try {
                captured = NativeInput.captured();
            } catch (UnsatisfiedLinkError ignored) {
                // Native not ready yet.
            }
            // Touch controls show while the engine captures input, unless being edited.
            if (!controls.isEditing()) {
                // While the user is editing the layout, the controls stay as they are, whatever
                // the engine reports.
                controls.setControlsShown(captured);
            }
            // Reported on every tick, so the engine's rect stays current even without a layout
            // change.
            reportViewRect();
            // The engine's wanted surface size, packed as (width << 32) | height.
            long wanted = 0;
            try {
                wanted = NativeInput.wantedSurface();
            } catch (UnsatisfiedLinkError ignored) {
                // Native not ready yet.
            }
            if (wanted != 0) {
                // The unsigned shift takes the width from the high half and the mask takes the
                // height from the low half: (1280L << 32) | 720 gives 1280x720. A value of 0 means
                // no request and leaves the surface as it is.
                applySurface((int) (wanted >>> 32), (int) (wanted & 0xffffffffL));
            }
            keyboard.poll();
            updateLoadingScreen();
            boolean wantPicker = false;
            try {
                wantPicker = NativeInput.wantedFolderPicker();
            } catch (UnsatisfiedLinkError ignored) {
                // Native not ready yet.
            }
            if (wantPicker) {
                // The picker opens on every tick in which the engine reports a request.
                pickFolder();
            }
            // Reposted last, so the next tick starts 200 ms after this one ends. Only onDestroy's
            // removeCallbacks ends the loop.
            handler.postDelayed(this, 200);
        }
    };

}
