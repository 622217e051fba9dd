/*
 * Stand-in for the native game engine behind NativeInput, which cannot be had here: a Robolectric
 * shadow of its JNI methods, registered in robolectric.properties. It keeps the engine's state for
 * the input layer and answers from it: whoever plays the engine's part (the start, tests) sets the
 * public fields; typing edits the console line or the open text field; everything else the app
 * tells the engine is kept in a record. It renders nothing and runs no game.
 */
package engine.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pririlix.NativeInput;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of {@link NativeInput}. */
@Implements(NativeInput.class)
public class ShadowNativeInput {

    /** Set by whoever plays the engine. */
    public static volatile boolean captured;
    /** Loading percent; -1 when nothing loads. */
    public static volatile int loading;
    public static volatile int surfaceWidth, surfaceHeight;
    /** The next wantedFolderPicker answers true, once. */
    public static volatile boolean folderPicker;
    /** The files the engine wants from a picked folder, newline-separated. */
    public static volatile String folderFiles;
    /** The open text field's code, 0 for none, and its text. */
    public static volatile int textField;
    public static final StringBuilder fieldText = new StringBuilder();
    public static volatile boolean cheats;
    public static final int[] vibration = new int[4];

    private static boolean consoleTyping;
    private static final StringBuilder consoleLine = new StringBuilder();
    private static final List<String> history = new ArrayList<>();
    private static boolean autoAim;
    private static boolean firstPad;

    /** Everything else the app told the engine, one line a call: "key 27 true". */
    public static final List<String> told = new CopyOnWriteArrayList<>();

    /** The engine as it starts: nothing captured, loading, wanted or typed. */
    public static synchronized void reset() {
        captured = false;
        loading = -1;
        surfaceWidth = surfaceHeight = 0;
        folderPicker = false;
        folderFiles = "";
        textField = 0;
        fieldText.setLength(0);
        cheats = false;
        Arrays.fill(vibration, 0);
        consoleTyping = false;
        consoleLine.setLength(0);
        history.clear();
        autoAim = false;
        firstPad = false;
        told.clear();
    }

    static {
        reset();
    }

    private static void tell(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) line.append(line.length() == 0 ? "" : " ").append(part);
        told.add(line.toString());
    }

    /** What is being typed into: the console line, else the open text field, else nothing. */
    private static StringBuilder typing() {
        if (consoleTyping) return consoleLine;
        return textField != 0 ? fieldText : null;
    }

    @Implementation
    protected static synchronized void key(int key, boolean down) {
        tell("key", key, down);
        StringBuilder line = typing();
        if (!down || line == null) return;
        if (key == 8 && line.length() > 0) line.setLength(line.length() - 1);
        if (key == 13 && consoleTyping) {
            history.add(consoleLine.toString());
            consoleLine.setLength(0);
        }
    }

    @Implementation
    protected static synchronized void character(int code) {
        tell("character", (char) code);
        StringBuilder line = typing();
        if (line != null) line.append((char) code);
    }

    @Implementation
    protected static synchronized void openConsole() {
        tell("openConsole");
        consoleTyping = true;
    }

    @Implementation
    protected static synchronized void closeConsole() {
        tell("closeConsole");
        consoleTyping = false;
    }

    @Implementation
    protected static synchronized boolean consoleTyping() {
        return consoleTyping;
    }

    @Implementation
    protected static synchronized String consoleText() {
        return consoleLine.toString();
    }

    @Implementation
    protected static synchronized String consoleHistory() {
        return String.join("\n", history);
    }

    @Implementation
    protected static int textField() {
        return textField;
    }

    @Implementation
    protected static synchronized String textFieldText() {
        return fieldText.toString();
    }

    @Implementation
    protected static boolean captured() {
        return captured;
    }

    @Implementation
    protected static int loading() {
        return loading;
    }

    @Implementation
    protected static long wantedSurface() {
        return ((long) surfaceWidth << 32) | (surfaceHeight & 0xffffffffL);
    }

    @Implementation
    protected static synchronized boolean wantedFolderPicker() {
        boolean asked = folderPicker;
        folderPicker = false;
        return asked;
    }

    @Implementation
    protected static String folderFiles() {
        return folderFiles;
    }

    @Implementation
    protected static void pickedFolderFile(int fd) {
        tell("pickedFolderFile", fd);
    }

    @Implementation
    protected static void pickedFolderEnd(boolean picked, int fd) {
        tell("pickedFolderEnd", picked, fd);
    }

    @Implementation
    protected static int vibration(int player) {
        return vibration[player];
    }

    @Implementation
    protected static boolean cheats() {
        return cheats;
    }

    @Implementation
    protected static synchronized int autoAim() {
        return autoAim ? 1 : 0;
    }

    @Implementation
    protected static synchronized void setAutoAim(boolean on) {
        tell("setAutoAim", on);
        autoAim = on;
    }

    @Implementation
    protected static synchronized boolean firstPlayerGamepad() {
        return firstPad;
    }

    @Implementation
    protected static synchronized void pad(int slot, boolean connected, float lx, float ly,
                                           float rx, float ry, float lt, float rt, int buttons) {
        tell("pad", slot, connected, lx, ly, rx, ry, lt, rt, buttons);
        if (slot == 0) firstPad = connected;
    }

    @Implementation
    protected static void touch(int count, int pad, float x, float y) {
        tell("touch", count, pad, x, y);
    }

    @Implementation
    protected static void stick(int slot, float x, float y) {
        tell("stick", slot, x, y);
    }

    @Implementation
    protected static void mouseButton(int button, boolean down) {
        tell("mouseButton", button, down);
    }

    @Implementation
    protected static void wheel(int direction) {
        tell("wheel", direction);
    }

    @Implementation
    protected static void screenSize(int width, int height) {
        tell("screenSize", width, height);
    }

    @Implementation
    protected static void viewRect(int left, int top, int width, int height) {
        tell("viewRect", left, top, width, height);
    }

    @Implementation
    protected static void displayRate(float hz) {
        tell("displayRate", hz);
    }

    @Implementation
    protected static void setGodMode(boolean on) {
        tell("setGodMode", on);
    }

    @Implementation
    protected static void setInfiniteAmmo(boolean on) {
        tell("setInfiniteAmmo", on);
    }

    @Implementation
    protected static void setMoveSpeed(float pixelsPerTick) {
        tell("setMoveSpeed", pixelsPerTick);
    }

    @Implementation
    protected static void lookSpeed(float pixelsPerTick) {
        tell("lookSpeed", pixelsPerTick);
    }
}
