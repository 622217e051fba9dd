/*
 * Declares the static native methods through which the Java side feeds the native game with input,
 * screen size, console and cheat settings, and reads back state such as vibration, text fields and
 * loading. The methods are bound by JNI to code in the native library, so their names and
 * signatures must match the native side exactly, and they can be called only after that library is
 * loaded. No state is kept in Java; all of it lives in the native game.
 */
package org.pririlix;

/** JNI calls into the native game. */
public final class NativeInput {
    /**
     * Private constructor: the class is only a holder of static native methods and is never
     * instantiated.
     */
    private NativeInput() {}

    public static native void displayRate(float hz) ;

    public static native int vibration(int player) ;

    public static native long wantedSurface() ;

    public static native int textField() ;

    public static native String textFieldText() ;

    public static native void pickedFolderEnd(boolean picked, int fd) ;

    public static native void pickedFolderFile(int fd) ;

    public static native boolean wantedFolderPicker() ;

    public static native void touch(int count, int pad, float x, float y) ;

    public static native void stick(int slot, float x, float y) ;

    public static native void pad(int slot, boolean connected, float lx, float ly, float rx, float ry, float lt, float rt, int buttons) ;

    public static native void screenSize(int width, int height) ;

    public static native void viewRect(int left, int top, int width, int height) ;

    public static native void key(int key, boolean down);

    public static native void character(int code) ;

    public static native void mouseButton(int button, boolean down) ;

    public static native void wheel(int direction) ;

    public static native boolean captured() ;

    public static native void openConsole() ;

    public static native void closeConsole() ;

    public static native boolean consoleTyping() ;

    public static native String consoleText() ;

    public static native String consoleHistory() ;

    public static native String folderFiles() ;

    public static native int loading() ;

    public static native int autoAim() ;

    public static native void setGodMode(boolean on) ;

    public static native void setInfiniteAmmo(boolean on) ;

    public static native void setAutoAim(boolean on) ;

    public static native void setMoveSpeed(float pixelsPerTick) ;

    public static native void lookSpeed(float pixelsPerTick) ;

    public static native boolean cheats() ;

    public static native boolean firstPlayerGamepad() ;
}
