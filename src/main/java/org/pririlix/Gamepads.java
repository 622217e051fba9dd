/*
 * Mirrors up to four physical game controllers into the native input layer as XInput-style pads,
 * and plays the rumble the native side asks for on them. Devices are found once at construction
 * and then through InputManager callbacks, but a pad can also get its slot lazily from its first
 * key or motion event through slot(), which also works out which device carries its motors. Each
 * input event updates that slot's Pad fields and pushes the whole state with send(); a removal
 * pushes a disconnected state instead. A self-rescheduling 30 ms tick on the main looper polls the
 * native rumble value for every slot and re-checks whether the first player has a pad, and the
 * Listener hears only when that boolean changes. close() stops the tick, silences motors and
 * unregisters, and nothing restarts the tick afterwards.
 */
package org.pririlix;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Locale;

/**
 * Physical game controllers, fed to the native input layer as up to four XInput-style pads.
 *
 * <p>Each connected pad takes a slot and is {@link #send sent} as buttons, sticks and triggers.
 * Rumble requested by the native side is polled and played on the pad's motors.
 */
final class Gamepads implements InputManager.InputDeviceListener {

    /**
     * Receives the current value once from setListener(), and after that only transitions,
     * reported by announce() on the main-looper handler.
     */
    interface Listener {
        /** The first player's own pad appeared or went: what counts is merely that one exists. */
        void onGamepadsChanged(boolean present);
    }

    // XInput button mask bits.
    private static final int A = 1, B = 2, X = 4, Y = 8, LB = 16, RB = 32, BACK = 64, START = 128,
            THUMB_L = 256, THUMB_R = 512, UP = 1024, DOWN = 2048, LEFT = 4096, RIGHT = 8192;

    private final Context context;
    private final InputManager input;
    /**
     * announce() reads this into a local before using it; while it is null, changes are not
     * reported and announced stays as it was.
     */
    private Listener listener;
    // Only the first four pads get a slot; any further pad is ignored.
    private final Pad[] slots = new Pad[4];
    // Device id to slot index.
    private final SparseIntArray slotOf = new SparseIntArray();

    // Last vibration value played on each slot.
    private final int[] vibration = new int[4];

    // Whether a slot's rumble has already failed, so the warning is logged only once.
    private final boolean[] rumbleRefused = new boolean[4];

    /**
     * Runs both the rumble tick and the deferred announce() posted by slotsChanged().
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper());
    // What is announced upward is not every change of map but a change of whether the first player
    // has a pad.
    private boolean announced;

    /**
     * Each run re-posts itself, so exactly one tick stays pending until close() removes it.
     */
    private final Runnable rumbleTick =
            new Runnable() {
                @Override
                public void run() {
                    for (int p = 0; p < slots.length; p++) rumble(p);
                    // Also picks up changes to whether the first player has a pad.
                    announce();
                    // Re-posting last means a slow pass delays the next tick instead of stacking
                    // ticks.
                    handler.postDelayed(this, 30);
                }
            };

    Gamepads(Context context) {
        this.context = context;
        input = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // Device callbacks are delivered on the main looper, the same thread the tick runs on.
        input.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
        // Pads already in hand must exist from the start: the listener fires for the future, not
        // for what's in place.
        for (int id : InputDevice.getDeviceIds()) onInputDeviceAdded(id);
        // Rumble is polled from the native side every 30 ms.
        handler.postDelayed(rumbleTick, 30);
    }

    /** Whether any physical pad holds a slot, without touching JNI. */
    boolean anyConnected() {
        for (Pad p : slots) if (p != null) return true;
        return false;
    }

    /** Whether the game's first player specifically has a pad, to hide the on-screen controls. */
    private boolean firstPlayerHasGamepad() {
        // Checked before JNI so that with no pad the answer is false even when the native library
        // is missing.
        if (!anyConnected()) return false;
        try {
            return NativeInput.firstPlayerGamepad();
        } catch (UnsatisfiedLinkError e) {
            // Without the native library there's no one to ask, and anyConnected() is the best
            // available answer.
            return true;
        }
    }

    /**
     * Seeds announced with the current answer, so the next announce() compares against what this
     * listener was just told; a null listener still updates announced.
     */
    void setListener(Listener l) {
        listener = l;
        announced = firstPlayerHasGamepad();
        if (l != null) l.onGamepadsChanged(announced);
    }

    /**
     * When no listener is set, announced is not advanced, and setListener() recomputes it anyway.
     */
    private void announce() {
        boolean present = firstPlayerHasGamepad();
        if (present == announced) return;
        Listener l = listener;
        if (l == null) return;
        announced = present;
        l.onGamepadsChanged(present);
    }

    /** The slot map has just changed: revise who is owed what, without waiting for the next tick. */
    private void slotsChanged() {
        // Deferred through the handler so the listener is never called from inside slot() or a
        // device callback.
        handler.post(this::announce);
    }

    /**
     * Slots are left filled, so anyConnected() still reports pads after closing.
     */
    void close() {
        handler.removeCallbacks(rumbleTick);
        // Silence any motors still running.
        for (int p = 0; p < slots.length; p++) stopRumble(p);
        input.unregisterInputDeviceListener(this);
    }

    /** Plays whatever the native side put into a slot's motors: strong in the high byte, weak in
     * the low byte, replayed as a short pulse on every tick. */
    private void rumble(int slot) {
        int v;
        try {
            v = NativeInput.vibration(slot);
        } catch (UnsatisfiedLinkError e) {
            // Without the native library there's nothing to play.
            return;
        }
        // An empty slot forces 0, so the native value for an unoccupied slot is never played and
        // the stop branch below clears vibration[].
        if (slots[slot] == null) v = 0;
        if (v == 0) {
            // Cancels only on the step from playing to silent, not on every quiet tick.
            if (vibration[slot] != 0) stopRumble(slot);
            vibration[slot] = 0;
            return;
        }
        vibration[slot] = v;
        // The motors may sit on another device of the same controller; fall back to the pad itself.
        InputDevice d = InputDevice.getDevice(slots[slot].vibratorId);
        if (d == null) d = InputDevice.getDevice(slots[slot].deviceId);
        if (d == null) return;
        // For v = 0x8040, strong = 0x80 = 128 and weak = 0x40 = 64, both in VibrationEffect's
        // 1..255 amplitude range.
        int strong = (v >> 8) & 0xff;
        int weak = v & 0xff;
        // Each pulse lasts 60 ms while the tick repeats every 30 ms, so steady rumble comes from
        // overlapping pulses, and it ends within a pulse once the value drops to zero.
        try {
            // From API 31 the per-device VibratorManager exposes each motor; older releases, or a
            // manager with no ids, fall through to the single Vibrator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = d.getVibratorManager();
                int[] ids = vm.getVibratorIds();
                if (ids.length >= 2) {
                    // Two motors: the strong value goes to the first, the weak one to the second.
                    CombinedVibration.ParallelCombination c =
                            CombinedVibration.startParallel();
                    // A zero half is left out, since createOneShot does not accept amplitude 0.
                    if (strong > 0)
                        c.addVibrator(ids[0], VibrationEffect.createOneShot(60, strong));
                    if (weak > 0)
                        c.addVibrator(ids[1], VibrationEffect.createOneShot(60, weak));
                    vm.vibrate(c.combine());
                    return;
                }
                if (ids.length == 1) {
                    // One motor only: it takes the stronger of the two.
                    vm.vibrate(
                            CombinedVibration.createParallel(
                                    VibrationEffect.createOneShot(60, Math.max(strong, weak))));
                    return;
                }
            }
            Vibrator vib = d.getVibrator();
            if (vib.hasVibrator())
                vib.vibrate(VibrationEffect.createOneShot(60, Math.max(strong, weak)));
        } catch (RuntimeException e) {
            // Logged once per slot until slot() gives the slot to a new pad and clears the flag;
            // later failures end here silently.
            if (!rumbleRefused[slot])
                Log.w("PririLix", "gamepad rumble refused: " + e);
            rumbleRefused[slot] = true;
        }
    }

    /**
     * Looks only at the device holding the motors; an empty slot or a device no longer present
     * makes this a no-op.
     */
    private void stopRumble(int slot) {
        InputDevice d = slots[slot] == null ? null : InputDevice.getDevice(slots[slot].vibratorId);
        if (d == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                d.getVibratorManager().cancel();
            } else {
                d.getVibrator().cancel();
            }
        } catch (RuntimeException e) {
            // Nothing to do if the device refuses.
        }
    }

    /** A physical, non-virtual device that looks like a gamepad or joystick. */
    static boolean isGamepad(InputDevice d) {
        // Negative ids are rejected along with virtual devices.
        if (d == null || d.isVirtual() || d.getId() < 0) return false;
        String name = d.getName();
        // Virtual uinput controllers are excluded by name.
        if (name != null && name.toLowerCase(Locale.ROOT).startsWith("uinput-"))
            return false;
        int s = d.getSources();
        // Both source tests compare the whole mask, because SOURCE_GAMEPAD and SOURCE_JOYSTICK
        // include class bits that a plain nonzero AND would also match on other sources of the
        // same class.
        boolean anyPad = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean anyStick = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!(anyPad || anyStick)) return false;
        // Keys: the face buttons, Start, or the generic first button.
        boolean[] ok =
                d.hasKeys(
                        KeyEvent.KEYCODE_BUTTON_A,
                        KeyEvent.KEYCODE_BUTTON_B,
                        KeyEvent.KEYCODE_BUTTON_X,
                        KeyEvent.KEYCODE_BUTTON_Y,
                        KeyEvent.KEYCODE_BUTTON_START,
                        KeyEvent.KEYCODE_BUTTON_1);
        // hasKeys() returns one flag per code in argument order; any single one is enough.
        for (boolean b : ok) if (b) return true;
        // Or the stick alone, for the pads that report nothing but the axes.
        return anyStick
                && d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
    }

    /**
     * Returns the device's existing slot or claims the lowest free one, so indices are reused
     * after a removal. It returns -1 when all four are taken; the refused device is not
     * remembered, so every later event tries again.
     */
    private int slot(int deviceId) {
        int p = slotOf.get(deviceId, -1);
        if (p >= 0) return p;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = new Pad();
                slots[i].deviceId = deviceId;
                // The motors may sit on another device of the same controller.
                slots[i].vibratorId = vibratorOf(deviceId);
                slotOf.put(deviceId, i);
                // A new occupant gets a fresh chance to log a rumble failure.
                rumbleRefused[i] = false;
                // Say where the motors are, so a pad that doesn't vibrate can be explained.
                InputDevice d = InputDevice.getDevice(deviceId);
                String desc =
                        (d != null ? d.getName() : "#" + deviceId)
                                + " ("
                                + rumbleInfo(slots[i].vibratorId)
                                + ")";
                Log.i(
                        "PririLix",
                        "gamepad "
                                + deviceId
                                + ": "
                                + desc
                                + (slots[i].vibratorId != deviceId
                                        ? ", motors on device " + slots[i].vibratorId
                                        : ""));
                toast("Gamepad connected: " + desc);
                // The new slot is in the map before the deferred announce() runs.
                slotsChanged();
                return i;
            }
        }
        // All slots taken: this pad is ignored.
        return -1;
    }

    /** How many motors a device has: 0 for none, for a null device, or when the query fails. */
    private static int motors(InputDevice d) {
        if (d == null) return 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int n = d.getVibratorManager().getVibratorIds().length;
                // A manager reporting zero ids still falls back to the legacy Vibrator, which can
                // count as one motor.
                if (n > 0) return n;
            }
            return d.getVibrator().hasVibrator() ? 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The device carrying a pad's motors: the pad itself, unless it has none and another
     * non-virtual device of the same controller (same descriptor, or same vendor and product)
     * does.
     */
    private static int vibratorOf(int deviceId) {
        InputDevice d = InputDevice.getDevice(deviceId);
        // A device that is missing, or has motors of its own, is its own motor device.
        if (d == null || motors(d) > 0) return deviceId;
        int fallback = deviceId;
        for (int other : InputDevice.getDeviceIds()) {
            if (other == deviceId) continue;
            InputDevice o = InputDevice.getDevice(other);
            if (o == null || o.isVirtual()) continue;
            // Descriptor equality links the parts of one controller; vendor and product matching
            // is the fallback, used only when no descriptor matches, and skipped for vendor 0 so
            // that devices without ids do not all match each other.
            boolean same = d.getDescriptor() != null && d.getDescriptor().equals(o.getDescriptor());
            boolean alike = d.getVendorId() != 0
                    && o.getVendorId() == d.getVendorId()
                    && o.getProductId() == d.getProductId();
            // The first match of each kind in getDeviceIds() order wins.
            if (same && motors(o) > 0) return other;
            if (alike && fallback == deviceId && motors(o) > 0) fallback = other;
        }
        return fallback;
    }

    /** Describes a device's rumble for the connect message. */
    private static String rumbleInfo(int inputId) {
        int n = motors(InputDevice.getDevice(inputId));
        // Zero covers a device with no motors, a missing device and a failed query alike.
        if (n == 0) return "no rumble on Android";
        return n == 1 ? "rumble: 1 motor" : "rumble: " + n + " motors";
    }

    /**
     * An empty slot is sent as disconnected with every value zero. Otherwise keys and hat are
     * ORed, so a direction held either on d-pad keys or on the HAT axes reads as pressed.
     */
    private void send(int slot) {
        Pad p = slots[slot];
        try {
            if (p == null) NativeInput.pad(slot, false, 0, 0, 0, 0, 0, 0, 0);
            else
                NativeInput.pad(
                        slot, true, p.lx, p.ly, p.rx, p.ry, p.lt, p.rt, p.keys | p.hat);
        } catch (UnsatisfiedLinkError e) {
            // Native library not loaded: nobody to send to.
        }
    }

    /**
     * Also runs for every existing device at construction. Only slots whose current motor device
     * reports none are re-resolved, so a mapping that already works is never moved.
     */
    @Override
    public void onInputDeviceAdded(int id) {
        // A new device may carry the motors of a pad already in a slot.
        for (int p = 0; p < slots.length; p++)
            if (slots[p] != null
                    && motors(InputDevice.getDevice(slots[p].vibratorId)) == 0)
                slots[p].vibratorId = vibratorOf(slots[p].deviceId);
        if (isGamepad(InputDevice.getDevice(id))) {
            int p = slot(id);
            // The pad is pushed to native as connected straight away, with neutral values if it is
            // new.
            if (p >= 0) send(p);
        }
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // Devices that never got a slot, such as a fifth pad, are ignored here.
        int p = slotOf.get(id, -1);
        if (p < 0) return;
        slotOf.delete(id);
        // The slot is freed before send(), so native sees a disconnect; the slot's vibration entry
        // is cleared on the next tick.
        slots[p] = null;
        send(p);
        toast("Gamepad disconnected");
        slotsChanged();
    }

    @Override
    public void onInputDeviceChanged(int id) {}

    private void toast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a pad key. Returns {@code true} if the pad claimed it, so that the caller doesn't
     * pass it on.
     */
    boolean onKey(KeyEvent e) {
        // A device with only SOURCE_DPAD passes this source test but then fails isGamepad().
        if (!fromGamepad(e.getSource())) return false;
        if (!isGamepad(e.getDevice())) return false;
        int bit = bit(e.getKeyCode());
        // Triggers may arrive as keys: L2/R2, or BUTTON_7/BUTTON_8 on generic pads.
        boolean lt =
                e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2
                        || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_7;
        boolean trigger =
                lt
                        || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2
                        || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_8;
        // Unmapped keys go back to the caller.
        if (bit == 0 && !trigger) return false;
        int s = slot(e.getDeviceId());
        // Still claimed when no slot is free, so a fifth pad's keys do not reach other handlers.
        if (s < 0) return true;
        Pad p = slots[s];
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // A trigger key is pressed on ACTION_DOWN and released by any other action (L2 down sets
        // lt to 1, fully pressed), while buttons change only on DOWN or UP.
        if (trigger) {
            if (lt) p.lt = down ? 1 : 0;
            else p.rt = down ? 1 : 0;
        } else if (down) p.keys |= bit;
        else if (e.getAction() == KeyEvent.ACTION_UP) p.keys &= ~bit;
        send(s);
        return true;
    }

    /** Handles pad motion. Returns {@code true} if the pad claimed it. */
    boolean onMotion(MotionEvent e) {
        if (!fromGamepad(e.getSource())) return false;
        // Only ACTION_MOVE carries joystick axis changes; other actions go back to the caller.
        if (e.getAction() != MotionEvent.ACTION_MOVE) return false;
        if (!isGamepad(e.getDevice())) return false;
        int s = slot(e.getDeviceId());
        // Claimed even without a slot, as in onKey().
        if (s < 0) return true;
        Pad p = slots[s];
        // Sticks: left on X/Y, right on Z/RZ.
        InputDevice d = e.getDevice();
        p.lx = axis(e, d, MotionEvent.AXIS_X);
        p.ly = axis(e, d, MotionEvent.AXIS_Y);
        p.rx = axis(e, d, MotionEvent.AXIS_Z);
        p.ry = axis(e, d, MotionEvent.AXIS_RZ);
        // Triggers: LTRIGGER/RTRIGGER or BRAKE/GAS, whichever is larger.
        float lt = Math.max(axis(e, d, MotionEvent.AXIS_LTRIGGER), axis(e, d, MotionEvent.AXIS_BRAKE));
        float rt =
                Math.max(axis(e, d, MotionEvent.AXIS_RTRIGGER), axis(e, d, MotionEvent.AXIS_GAS));
        // Only if the device declares the axis, so triggers reported as keys keep their value.
        if (d != null
                && (d.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
                        || d.getMotionRange(MotionEvent.AXIS_BRAKE) != null)) p.lt = lt;
        if (d != null
                && (d.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null
                        || d.getMotionRange(MotionEvent.AXIS_GAS) != null)) p.rt = rt;
        // The cross: on some devices it arrives as HAT axes instead of keys.
        float hatx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float haty = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Example: hatx = 1 and haty = -1 give RIGHT|UP = 8192|1024 = 9216; values within ±0.5
        // leave hat at 0. hat is rewritten on every motion event, while keys stays separate.
        p.hat =
                (hatx > 0.5f ? RIGHT : 0)
                        | (hatx < -0.5f ? LEFT : 0)
                        | (haty < -0.5f ? UP : 0)
                        | (haty > 0.5f ? DOWN : 0);
        send(s);
        return true;
    }

    /**
     * Returns the raw value when it is outside the device's flat band, otherwise 0. With flat 0.1,
     * 0.08 becomes 0 and -0.3 stays -0.3; a missing range gives flat 0, so any nonzero value
     * passes.
     */
    private static float axis(MotionEvent e, InputDevice d, int axis) {
        float v = e.getAxisValue(axis);
        // The threshold is the pad's, not a constant one: a stick with a large flat band
        // would never leave the centre otherwise.
        InputDevice.MotionRange r =
                d == null ? null : d.getMotionRange(axis, e.getSource());
        float flat = r == null ? 0 : r.getFlat();
        return Math.abs(v) > flat ? v : 0;
    }

    /** One connected pad and its current state. */
    private static final class Pad {
        int deviceId;
        /** Same as {@code deviceId} unless the motors are on another device of the same pad. */
        int vibratorId;
        /**
         * keys holds buttons from key events and hat holds the cross from HAT axes; send() merges
         * the two.
         */
        int keys, hat;
        float lx, ly, rx, ry, lt, rt;
    }

    /**
     * Each XInput button accepts both the named Android code and the generic BUTTON_n code.
     * BUTTON_7 and BUTTON_8 are absent because onKey() treats them as triggers; anything unmapped
     * gives 0.
     */
    private static int bit(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_1:
                    return A;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_2:
                    return B;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_3:
                    return X;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_4:
                    return Y;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_5:
                    return LB;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_6:
                    return RB;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_9:
                    return BACK;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_10:
                    return START;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_11:
                    return THUMB_L;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
            case KeyEvent.KEYCODE_BUTTON_12:
                    return THUMB_R;
            case KeyEvent.KEYCODE_DPAD_UP:
                    return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                    return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                    return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return RIGHT;
            default:
                    return 0;
        }
    }

    /** Whether an event source is a gamepad, a joystick or a d-pad. */
    private static boolean fromGamepad(int source) {
        // Whole-mask comparisons as in isGamepad(); the d-pad source is accepted here so that
        // d-pad events reach the device check.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }
}
