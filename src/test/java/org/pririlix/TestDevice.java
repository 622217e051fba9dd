package org.pririlix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import engine.stub.ShadowNativeInput;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputManager;

/** What the tests do as the user and the device would. */
final class TestDevice {
    private TestDevice() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** All-files access, allowed or not. */
    static void access(boolean allowed) {
        Application app = app();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Writes a file, making its folders. */
    static File file(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** A small copy of the game: System/Engine.u, System/XIII.ini and Maps/MapMenu.unr. */
    static File game(File dir) throws IOException {
        file(dir, "System/Engine.u", "");
        file(dir, "System/XIII.ini", "");
        file(dir, "Maps/MapMenu.unr", "");
        return dir;
    }

    /** A gamepad plugged in as device id. */
    static void gamepad(int id) {
        InputDevice pad = new InputDevice.Builder().setId(id).setName("Pad " + id).setDescriptor("pad" + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .build();
        ShadowInputManager input = shadowOf(app().getSystemService(InputManager.class));
        input.addInputDevice(pad);
        input.addInputDeviceKeys(id, new int[] {KeyEvent.KEYCODE_BUTTON_A});
    }

    /** A pad's button, pressed or released. */
    static KeyEvent padKey(int id, int action) {
        KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, id, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Robolectric's events name no device unless told.
        shadowOf(key).setDevice(InputDevice.getDevice(id));
        return key;
    }

    /** What the engine stand-in was told by this call, in order. */
    static List<String> told(String call) {
        List<String> lines = new ArrayList<>();
        for (String line : ShadowNativeInput.told) if (line.startsWith(call + " ")) lines.add(line);
        return lines;
    }

    /** A documents provider that only answers queries and file opens. */
    abstract static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, while background threads post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The visible view showing this text, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        find(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
