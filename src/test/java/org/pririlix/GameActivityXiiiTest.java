/*
 * Runs the game activity under Robolectric on a landscape 800 by 400 dp xhdpi screen. It checks
 * what the activity tells the engine by reading the calls the stubbed NativeInput records. Each
 * test sets the stub's fields, opens the activity with open(), then lets the main looper run with
 * idle so the activity's repeating poll picks up the changes. Docs serves a temporary folder as a
 * documents provider, so answerPicker can answer the folder picker the way a user would. The
 * record of told calls builds up across the steps of a test, so tests clear it where they need a
 * fresh count.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.pririlix.TestDevice.idle;
import static org.pririlix.TestDevice.told;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.TextView;

import engine.stub.ShadowNativeInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The game screen: what it tells the engine, its poll, the folder picker, Back, keyboard, pads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class GameActivityXiiiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open(); content() and child() read the activity through it, so open() must run first.
     */
    private ActivityController<GameActivityXiii> controller;

    private Activity open() {
        controller = Robolectric.buildActivity(GameActivityXiii.class).setup();
        return controller.get();
    }

    private ViewGroup content() {
        return controller.get().findViewById(android.R.id.content);
    }

    /**
     * Returns the first direct child of the content view that has the given type; a view nested
     * deeper is not found, and the test fails if none matches.
     */
    @SuppressWarnings("unchecked")
    private <T> T child(Class<T> type) {
        for (int i = 0; i < content().getChildCount(); i++) {
            if (type.isInstance(content().getChildAt(i))) return (T) content().getChildAt(i);
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void openingTellsTheEngineTheScreenAndHoldsTheLockUntilDestroyed() throws Exception {
        Activity game = open();
        // At xhdpi one dp is two pixels, so 800 by 400 dp is told as 1600 by 800.
        assertEquals(List.of("screenSize 1600 800"), told("screenSize"));
        assertEquals("displayRate 60.0", told("displayRate").get(0));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The lock is read by reflection: it must be held while the game runs and released once
        // the activity is destroyed.
        Field lock = GameActivityXiii.class.getDeclaredField("multicast");
        lock.setAccessible(true);
        WifiManager.MulticastLock multicast = (WifiManager.MulticastLock) lock.get(game);
        assertTrue(multicast.isHeld());
        controller.pause().stop().destroy();
        assertFalse(multicast.isHeld());
    }

    @Test
    public void thePollFollowsTheEngine() {
        // Loading starts at 0 before opening; once the poll runs, 42 shows as "42 %" in the panel
        // at content index 2.
        ShadowNativeInput.loading = 0;
        Activity game = open();
        ShadowNativeInput.loading = 42;
        idle(200);
        View panel = content().getChildAt(2);
        assertTrue(TestDevice.find(panel, "42 %") != null);
        // With -1, a 640 by 480 surface and a picker request, the loading panel goes and the
        // picker opens. The surface keeps the 640:480 shape over the 800-pixel height: 800 × 640 /
        // 480 = 1066.7, rounded to 1067, centred.
        ShadowNativeInput.loading = -1;
        ShadowNativeInput.surfaceWidth = 640;
        ShadowNativeInput.surfaceHeight = 480;
        ShadowNativeInput.folderPicker = true;
        idle(200);
        assertEquals(View.GONE, panel.getVisibility());
        FrameLayout.LayoutParams surface = (FrameLayout.LayoutParams) content().getChildAt(0).getLayoutParams();
        assertEquals(1067, surface.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.height);
        assertEquals(android.view.Gravity.CENTER, surface.gravity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(game).getNextStartedActivity().getAction());
        // A later poll must not open the picker a second time for the same request.
        idle(200);
        assertEquals("the picker opens once per request", null, shadowOf(game).getNextStartedActivity());
    }

    /** A documents provider over a folder of this machine; a document's id is its path below it. */
    public static class Docs extends TestDevice.Provider {
        /**
         * Set by each test before the provider is queried; every document id is resolved below it.
         */
        static File root;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Values are filled by position as id, name and MIME type, so the caller must ask for
            // those columns in that order. Each child's id is its parent's id plus "/" and its
            // name, so ids stay paths below root.
            MatrixCursor rows = new MatrixCursor(columns);
            String id = DocumentsContract.getDocumentId(uri);
            for (File f : new File(root, id).listFiles()) {
                rows.addRow(new Object[] {id + "/" + f.getName(), f.getName(), f.isDirectory()
                        ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Raises a picker request and lets the poll open the picker. It answers with the tree
     * docs.test/treeId, then waits until the engine is told the pick has ended, which may come
     * later.
     */
    private void answerPicker(Activity game, String treeId) throws InterruptedException {
        ShadowNativeInput.folderPicker = true;
        idle(200);
        Intent picker = shadowOf(game).getNextStartedActivity();
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs.test", treeId);
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        TestDevice.await(() -> !told("pickedFolderEnd").isEmpty());
    }

    @Test
    public void thePickedFolderHandsTheEngineItsFiles() throws Exception {
        Docs.root = tmp.getRoot();
        TestDevice.game(tmp.newFolder("top", "Game"));
        TestDevice.file(tmp.getRoot(), "top/Game/Setup.ini", "");
        TestDevice.file(tmp.getRoot(), "top/Backup/notes.txt", "");
        TestDevice.file(tmp.getRoot(), "iso/xiii.ISO", "");
        Robolectric.setupContentProvider(Docs.class, "docs.test");
        // The engine asks for three paths: Engine.u and Setup.ini are in top/Game, and Missing.int
        // is nowhere.
        ShadowNativeInput.folderFiles = "System/Engine.u\nSetup.ini\nSystem/Missing.int";
        Activity game = open();

        // Picking top, which holds the game in Game beside an unrelated Backup, hands over the
        // game's files. The two present paths are told with a value other than -1, and the absent
        // Missing.int with -1.
        answerPicker(game, "top");
        List<String> files = told("pickedFolderFile");
        assertEquals(3, files.size());
        assertNotEquals("pickedFolderFile -1", files.get(0));
        assertNotEquals("pickedFolderFile -1", files.get(1));
        assertEquals("pickedFolderFile -1", files.get(2));
        assertEquals(List.of("pickedFolderEnd true -1"), told("pickedFolderEnd"));

        // No game folder: the only .iso.
        ShadowNativeInput.told.clear();
        // iso holds only an .ISO image and no game, so no file is handed over and the end is told
        // differently.
        answerPicker(game, "iso");
        assertTrue(told("pickedFolderFile").isEmpty());
        assertNotEquals("pickedFolderEnd true -1", told("pickedFolderEnd").get(0));

        ShadowNativeInput.told.clear();
        ShadowNativeInput.folderPicker = true;
        idle(200);
        // A cancelled picker still ends the request, told as false.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("pickedFolderEnd false -1"), told("pickedFolderEnd"));
    }

    private static KeyEvent back(int action, int repeat) {
        return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat);
    }

    @Test
    public void backIsEscapeOrClosesTheConsole() {
        Activity game = open();
        // The repeated press, with count 1, adds nothing: the engine is told key 27 once down and
        // once up.
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 0));
        assertEquals(List.of("key 27 true", "key 27 false"), told("key"));

        // With the console open, Back closes it and sends no key, so the count stays at two.
        NativeInput.openConsole();
        idle(200);
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 0));
        assertEquals(2, told("key").size());
        assertFalse(NativeInput.consoleTyping());
    }

    @Test
    public void theKeyboardSendsEditsAsTheirDifference() {
        // An odd field code makes the keyboard a password field, as the assertion below checks.
        ShadowNativeInput.textField = 3;
        ShadowNativeInput.fieldText.append("hello");
        open();
        idle(200);
        TextKeyboard keyboard = child(TextKeyboard.class);
        EditorInfo info = new EditorInfo();
        InputConnection input = keyboard.onCreateInputConnection(info);
        assertTrue("odd codes are passwords",
                (info.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Deleting two characters before the cursor turns hello into hel, and committing p gives
        // help. Each deleted character is sent as one press and release of key 8, so only the
        // difference reaches the field.
        input.deleteSurroundingText(2, 0);
        input.commitText("p", 1);
        assertEquals("help", ShadowNativeInput.fieldText.toString());
        assertEquals(List.of("key 8 true", "key 8 false", "key 8 true", "key 8 false"), told("key"));
        // Done adds key 13 after the four backspace calls, and its release is the sixth call told.
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("key 13 false", told("key").get(5));

        // The console's history chips recall a line.
        NativeInput.openConsole();
        for (char c : "map x".toCharArray()) NativeInput.character(c);
        NativeInput.key(13, true);
        idle(200);
        TestDevice.click(keyboard.bar(), "map x");
        assertEquals("map x", NativeInput.consoleText());
        assertEquals("> map x_", ((TextView) ((ViewGroup) ((ViewGroup) keyboard.bar()).getChildAt(0)).getChildAt(0)).getText().toString());
        // Back closes the console; the text field still open takes the keyboard, without the bar.
        controller.get().dispatchKeyEvent(back(KeyEvent.ACTION_UP, 0));
        idle(200);
        assertEquals(View.GONE, keyboard.bar().getVisibility());
    }

    @Test
    public void padsReachTheEngineInTheirSlots() throws Exception {
        // Five pads connect, but only four are told to the engine.
        for (int id = 1; id <= 5; id++) TestDevice.gamepad(id);
        Activity game = open();
        assertEquals(4, told("pad").size());
        ShadowNativeInput.told.clear();
        // Pad 2's press is told once, in slot 1; pad 5, which has no slot, tells nothing.
        game.dispatchKeyEvent(TestDevice.padKey(2, KeyEvent.ACTION_DOWN));
        game.dispatchKeyEvent(TestDevice.padKey(5, KeyEvent.ACTION_DOWN));
        assertEquals(List.of("pad 1 true 0.0 0.0 0.0 0.0 0.0 0.0 1"), told("pad"));

        // A vibration value the engine sets for slot 1 reaches the Gamepads' own array within 40
        // ms of idle.
        ShadowNativeInput.vibration[1] = 0x8040;
        idle(40);
        Field played = Gamepads.class.getDeclaredField("vibration");
        played.setAccessible(true);
        Field pads = GameActivityXiii.class.getDeclaredField("gamepads");
        pads.setAccessible(true);
        assertEquals(0x8040, ((int[]) played.get(pads.get(game)))[1]);
    }
}
