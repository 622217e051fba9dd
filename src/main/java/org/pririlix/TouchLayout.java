/*
 * Holds a mutable list of Control placements plus player settings, all written and read as one
 * JSON string in shared preferences. defaults builds the layout from each Kind's default position
 * and shown flag. add and fromJson both keep at most MAX_CONTROLS controls and each stick at most
 * once, while other kinds may repeat. fromJson clamps every number into its range and drops
 * unknown kinds, so out-of-range values still load, and load falls back to defaults when a
 * document cannot be read.
 */
package org.pririlix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-screen touch controls: which buttons are shown, where they sit, their size, and the
 * player's touch settings.
 *
 * The model is resolution independent. A position is the fraction of the screen it sits at and
 * a size is a multiple of a base button size.
 *
 * Persisted as a small JSON document in shared preferences.
 */
public final class TouchLayout {

    /**
     * Preferences file and key holding the JSON document.
     */
    private static final String PREFS = "pririlix_touch";
    private static final String KEY_LAYOUT = "layout";
    /**
     * fromJson rejects any document whose version differs, including one with no version, which
     * reads as 0.
     */
    private static final int VERSION = 1;

    /** Most controls a layout holds. */
    public static final int MAX_CONTROLS = 64;

    /**
     * Range for Control.scale, enforced when a layout is loaded.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 2.0f;

    /**
     * Range for opacity, enforced on load; the default sits at the minimum.
     */
    public static final float MIN_OPACITY = 0.2f;
    public static final float MAX_OPACITY = 1.0f;

    /**
     * Range for lookSpeed, enforced on load.
     */
    public static final float MIN_LOOK_SPEED = 0.25f;
    public static final float MAX_LOOK_SPEED = 3.0f;

    /** Values of {@link #touchMode}. */
    public static final int TOUCH_AUTO = 0;
    public static final int TOUCH_ALWAYS = 1;
    public static final int TOUCH_OFF = 2;

    /** Look speed multiplier. */
    public float lookSpeed = 1.0f;

    public boolean godMode = false;

    /** Movement speed, 1 to 3. */
    public int moveSpeed = 1;

    public boolean floatingStick = true;

    public boolean infiniteAmmo = false;

    public boolean buttonsAim = true;

    /** When the touch controls are used: TOUCH_AUTO, TOUCH_ALWAYS or TOUCH_OFF. */
    public int touchMode = TOUCH_AUTO;

    /**
     * A placed control; kind is fixed while position and scale can be edited in place.
     */
    public static final class Control {

        public final Kind kind;

        /** Centre, as a fraction of screen width and height. */
        public float x;
        public float y;

        /** Multiplier on {@link Kind#sizeDp}. */
        public float scale;

        public Control(Kind kind, float x, float y, float scale) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.scale = scale;
        }

        /** Diameter in pixels at the given display density. */
        public float diameter(float density) {
            // Example: FIRE is 88 dp, so at scale 1.5 on a density-2 screen the diameter is 88 ×
            // 1.5 × 2 = 264 px.
            return kind.sizeDp * scale * density;
        }
    }

    /** What a control does when a thumb lands on it. */
    public enum Type {
        /** A stick. */
        STICK,
        /** A button. Presses its key code. */
        KEY,
        /** A button. Presses a mouse button. */
        MOUSE,
        /** A button. Turns the mouse wheel by its code. */
        WHEEL
    }

    /** Controls a layout can contain. */
    public enum Kind {
        /**
         * Arguments are label, type, code, size in dp, default x and y as screen fractions, and
         * whether defaults includes it.
         */
        MOVE_STICK("Move", Type.STICK, 0, 140, 0.15f, 0.70f, true),
        LOOK_STICK("Look", Type.STICK, 1, 140, 0.60f, 0.70f, false),

        FIRE("Fire", Type.MOUSE, 0, 88, 0.90f, 0.58f, true),
        ALT_FIRE("Alt fire", Type.MOUSE, 1, 64, 0.77f, 0.62f, true),
        MIDDLE("Middle", Type.MOUSE, 2, 56, 0.66f, 0.40f, false),

        JUMP("Jump", Type.KEY, 32, 64, 0.93f, 0.87f, true),
        CROUCH("Crouch", Type.KEY, 67, 64, 0.82f, 0.87f, true),
        RELOAD("Reload", Type.KEY, 82, 60, 0.71f, 0.87f, true),
        GRAB("Action", Type.KEY, 69, 60, 0.90f, 0.33f, true),

        HEAL("Heal", Type.KEY, 81, 52, 0.21f, 0.12f, true),
        INV_PREV("Item -", Type.KEY, 70, 52, 0.31f, 0.12f, true),
        INV_NEXT("Item +", Type.KEY, 71, 52, 0.39f, 0.12f, true),

        /**
         * WHEEL codes are signed steps, so the two weapon controls turn the wheel in opposite
         * directions.
         */
        WEAPON_PREV("Weapon -", Type.WHEEL, -1, 52, 0.70f, 0.12f, true),
        WEAPON_NEXT("Weapon +", Type.WHEEL, 1, 52, 0.79f, 0.12f, true),

        MENU("Menu", Type.KEY, 27, 48, 0.06f, 0.11f, true),
        ENTER("Enter", Type.KEY, 13, 52, 0.94f, 0.12f, false),

        WALK("Walk", Type.KEY, 160, 52, 0.06f, 0.45f, false);

        public final String label;
        public final Type type;
        /** Key code for KEY, mouse button for MOUSE, wheel step for WHEEL, stick index for STICK. */
        public final int code;
        public final float sizeDp;
        /**
         * Package-private: only defaults and add read the default position, and only defaults
         * reads defShown.
         */
        final float defX, defY;
        final boolean defShown;

        Kind(String label, Type type, int code, float sizeDp, float defX, float defY, boolean defShown) {
            this.label = label;
            this.type = type;
            this.code = code;
            this.sizeDp = sizeDp;
            this.defX = defX;
            this.defY = defY;
            this.defShown = defShown;
        }

        public boolean isStick() {
            return type == Type.STICK;
        }
    }

    /**
     * Kept in the order controls were added or loaded, which is the order toJson writes them.
     */
    public final List<Control> controls = new ArrayList<>();

    /** Starts at the lowest opacity. */
    public float opacity = MIN_OPACITY;

    /** Built defaults. Used both as the fallback and as "reset to default". */
    public static TouchLayout defaults() {
        // Every default control starts at scale 1 and its Kind's default position; settings keep
        // their field defaults.
        TouchLayout layout = new TouchLayout();
        for (Kind kind : Kind.values()) {
            if (kind.defShown) {
                layout.controls.add(new Control(kind, kind.defX, kind.defY, 1f));
            }
        }
        return layout;
    }

    public Control find(Kind kind) {
        // Returns the first control of the kind, or null; for repeated kinds later copies are
        // never returned.
        for (Control control : controls) {
            if (control.kind == kind) {
                return control;
            }
        }
        return null;
    }

    /**
     * Add a control. Null if the layout is full or the stick is already present. A control
     * that is already present is added again in the middle of the screen.
     */
    public Control add(Kind kind) {
        // The size check comes first, so a full layout returns null even for a kind it lacks.
        if (controls.size() >= MAX_CONTROLS) {
            return null;
        }
        // Each stick at most once.
        if (kind.isStick() && find(kind) != null) {
            return null;
        }
        // A second copy of a non-stick kind goes to (0.50, 0.30) instead of its default spot, so
        // it does not sit exactly on the first copy.
        Control existing = find(kind);
        Control control;
        if (existing == null) {
            control = new Control(kind, kind.defX, kind.defY, 1f);
        } else {
            control = new Control(kind, 0.50f, 0.30f, 1f);
        }
        controls.add(control);
        return control;
    }

    // ===================================================================== serialisation

    public String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("version", VERSION);
            root.put("opacity", opacity);
            root.put("lookSpeed", lookSpeed);
            root.put("godMode", godMode);
            root.put("moveSpeed", moveSpeed);
            root.put("infiniteAmmo", infiniteAmmo);
            root.put("floatingStick", floatingStick);
            root.put("buttonsAim", buttonsAim);
            root.put("touchMode", touchMode);

            JSONArray array = new JSONArray();
            for (Control control : controls) {
                JSONObject o = new JSONObject();
                // The enum constant name is stored, so renaming a constant makes saved entries of
                // it drop on the next load.
                o.put("kind", control.kind.name());
                o.put("x", control.x);
                o.put("y", control.y);
                o.put("scale", control.scale);
                array.put(o);
            }
            root.put("controls", array);
            return root.toString();
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so save never writes a partial document.
            throw new IllegalStateException(e);
        }
    }

    /** Null if the document is not one this build understands, so the caller falls back to defaults. */
    public static TouchLayout fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (root.optInt("version", 0) != VERSION) {
                return null;
            }

            TouchLayout layout = new TouchLayout();
            // Missing settings keep the field defaults; present ones are clamped, so a stored
            // opacity of 5 loads as 1.0.
            layout.opacity = clamp((float) root.optDouble("opacity", layout.opacity), MIN_OPACITY, MAX_OPACITY);
            layout.lookSpeed = clamp((float) root.optDouble("lookSpeed", layout.lookSpeed),
                    MIN_LOOK_SPEED, MAX_LOOK_SPEED);
            layout.godMode = root.optBoolean("godMode", layout.godMode);
            // Example: a stored moveSpeed of 7 loads as 3, and 0 loads as 1.
            layout.moveSpeed = Math.max(1, Math.min(3, root.optInt("moveSpeed", layout.moveSpeed)));
            layout.infiniteAmmo = root.optBoolean("infiniteAmmo", layout.infiniteAmmo);
            layout.floatingStick = root.optBoolean("floatingStick", layout.floatingStick);
            layout.buttonsAim = root.optBoolean("buttonsAim", layout.buttonsAim);
            // A bad value here must not take the layout down with it.
            int touchMode = root.optInt("touchMode", layout.touchMode);
            layout.touchMode = touchMode >= 0
                    && touchMode <= TOUCH_OFF ? touchMode : TOUCH_AUTO;

            // A missing controls array, or a control lacking kind, x, y or scale, throws
            // JSONException and rejects the whole document.
            JSONArray array = root.getJSONArray("controls");
            // Entries past MAX_CONTROLS are ignored rather than rejected.
            for (int i = 0; i < array.length() && layout.controls.size() < MAX_CONTROLS; i++) {
                JSONObject o = array.getJSONObject(i);
                Kind kind;
                try {
                    kind = Kind.valueOf(o.getString("kind"));
                } catch (IllegalArgumentException ignored) {
                    // A kind this build does not have. Drop it rather than reject the whole layout.
                    continue;
                }
                // A repeated stick keeps the first one read and skips the rest.
                if (kind.isStick() && layout.find(kind) != null) {
                    continue;
                }
                // Positions are clamped to the screen, 0 to 1, and scale to 0.5–2.0; a stored
                // scale of 3 loads as 2.
                layout.controls.add(new Control(
                        kind,
                        clamp((float) o.getDouble("x"), 0, 1),
                        clamp((float) o.getDouble("y"), 0, 1),
                        clamp((float) o.getDouble("scale"), MIN_SCALE, MAX_SCALE)));
            }
            return layout;
        } catch (JSONException e) {
            return null;
        }
    }

    public static TouchLayout load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing value and an unreadable one both fall back to defaults; the stored string is
        // left in place.
        String json = prefs.getString(KEY_LAYOUT, null);
        if (json != null) {
            TouchLayout layout = fromJson(json);
            if (layout != null) {
                return layout;
            }
        }
        return defaults();
    }

    public void save(Context context) {
        // apply writes asynchronously, while the in-memory preferences reflect the new value at
        // once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAYOUT, toJson())
                .apply();
    }

    public static float clamp(float v, float min, float max) {
        // Bounds are inclusive and min must not exceed max; clamp(1.2f, 0, 1) gives 1.
        return v < min ? min : (v > max ? max : v);
    }
}
