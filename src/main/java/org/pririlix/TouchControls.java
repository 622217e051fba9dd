/*
 * Draws the TouchLayout's controls over the engine surface and turns the fingers on them into
 * NativeInput calls: sticks, keys, mouse buttons and the wheel, one finger at a time. A finger on
 * no control, and every finger while the controls are hidden, goes to the engine as a touch. The
 * controls show while the engine captures input and the touch mode allows it. A settings button
 * opens a panel built in code for the player settings and the layout editor; every change is saved
 * at once and the engine's settings are told again.
 */
package org.pririlix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen controls over the game: draws the {@link TouchLayout}, sends what the fingers do
 * on it to the engine, and edits it.
 */
final class TouchControls extends FrameLayout {

    /** How much one tap on Smaller or Larger changes a control's scale. */
    private static final float SCALE_STEP = 0.1f;

    /** Fill of a control at rest, of one being held, and the outline of the selected one. */
    private static final int IDLE = 0xFF303030, HELD = 0xFFBF360C, SELECTED = 0xFF00E5FF;

    /** One finger on the overlay and what it holds. */
    private static final class Finger {
        final int id;
        /** The control it pressed; null for a finger on the free area. */
        final TouchLayout.Control control;
        /** Where it landed, and for a stick the stick's centre, in view pixels. */
        final float downX, downY;
        float centreX, centreY;
        /** The stick's value, -1..1 on each axis. */
        float stickX, stickY;
        /** True while it goes to the engine as a touch. */
        boolean touching;

        Finger(int id, TouchLayout.Control control, float x, float y) {
            this.id = id;
            this.control = control;
            this.downX = x;
            this.downY = y;
        }
    }

    private final TouchLayout layout;
    private final float density;
    private final int slop;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Finger> fingers = new ArrayList<>();
    /** Scratch for the view's position on the screen. */
    private final int[] onScreen = new int[2];

    /** Runs before a finger goes down as a touch, so the engine can map its position. */
    private Runnable beforeDown;
    /** The engine captures input. */
    private boolean shown;
    /** The first player has a gamepad. */
    private boolean gamepad;
    private boolean editing;
    /** The control that Smaller, Larger and Remove act on while editing. */
    private TouchLayout.Control selected;

    private final Button settings;
    private final LinearLayout editBar;

    TouchControls(Context context) {
        super(context);
        setWillNotDraw(false);
        layout = TouchLayout.load(context);
        density = context.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics()));

        settings = button("Settings", v -> openSettings());
        addView(settings, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // The editor's tools, shown only while editing.
        editBar = new LinearLayout(context);
        editBar.addView(button("Add", v -> addControl()));
        editBar.addView(button("Smaller", v -> resize(-SCALE_STEP)));
        editBar.addView(button("Larger", v -> resize(SCALE_STEP)));
        editBar.addView(button("Remove", v -> {
            layout.controls.remove(selected);
            selected = null;
            invalidate();
        }));
        editBar.addView(button("Done", v -> {
            layout.save(getContext());
            editing = false;
            selected = null;
            update();
        }));
        // In the middle, where the default layout has no control.
        addView(editBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        update();
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(onClick);
        return b;
    }

    void setBeforeDown(Runnable beforeDown) {
        this.beforeDown = beforeDown;
    }

    /** Shown while the engine captures input; each time they show, the engine is told the settings. */
    void setControlsShown(boolean shown) {
        if (shown == this.shown) return;
        this.shown = shown;
        if (shown) tellSettings();
        update();
    }

    /** The first player's pad came or went; TOUCH_AUTO hides the controls while it is there. */
    void setGamepadMode(boolean gamepad) {
        this.gamepad = gamepad;
        update();
    }

    boolean isEditing() {
        return editing;
    }

    /** Whether the controls are drawn and operated: always while editing. */
    private boolean active() {
        if (editing) return true;
        if (!shown || layout.touchMode == TouchLayout.TOUCH_OFF) return false;
        return layout.touchMode == TouchLayout.TOUCH_ALWAYS || !gamepad;
    }

    private void update() {
        settings.setVisibility(shown && !editing ? VISIBLE : GONE);
        editBar.setVisibility(editing ? VISIBLE : GONE);
        invalidate();
    }

    // ---- the engine

    /** Calls into the engine, which may not be linked yet. */
    private static void engine(Runnable call) {
        try {
            call.run();
        } catch (UnsatisfiedLinkError ignored) {
            // Native not ready yet.
        }
    }

    /** The saved settings, told to the engine; the cheats only while it allows them. */
    private void tellSettings() {
        engine(() -> {
            boolean cheats = NativeInput.cheats();
            NativeInput.setGodMode(cheats && layout.godMode);
            NativeInput.setInfiniteAmmo(cheats && layout.infiniteAmmo);
            NativeInput.setMoveSpeed(layout.moveSpeed);
            NativeInput.lookSpeed(layout.lookSpeed);
        });
    }

    /** Presses or releases what a finger holds; a wheel turns once per press. */
    private static void press(Finger finger, boolean down) {
        TouchLayout.Kind kind = finger.control.kind;
        engine(() -> {
            switch (kind.type) {
                case STICK:
                    if (!down) NativeInput.stick(kind.code, 0, 0);
                    break;
                case KEY:
                    NativeInput.key(kind.code, down);
                    break;
                case MOUSE:
                    NativeInput.mouseButton(kind.code, down);
                    break;
                case WHEEL:
                    if (down) NativeInput.wheel(kind.code);
                    break;
            }
        });
    }

    /** Sends a touch: the free fingers down now, and where this one is on the screen. */
    private void touch(float x, float y) {
        int count = 0;
        for (Finger f : fingers) if (f.touching) count++;
        int fingersDown = count;
        int pad = active() ? 1 : 0;
        getLocationOnScreen(onScreen);
        engine(() -> NativeInput.touch(fingersDown, pad, onScreen[0] + x, onScreen[1] + y));
    }

    private void startTouch(Finger finger, float x, float y) {
        if (beforeDown != null) beforeDown.run();
        finger.touching = true;
        touch(x, y);
    }

    /** Every held control is released and every touch ended, as the window loses focus. */
    void releaseAll() {
        List<Finger> held = new ArrayList<>(fingers);
        for (Finger finger : held) lift(finger, finger.downX, finger.downY);
    }

    private void lift(Finger finger, float x, float y) {
        fingers.remove(finger);
        if (finger.control != null) press(finger, false);
        if (finger.touching) touch(x, y);
    }

    // ---- fingers

    /** The topmost control under a point, or null. */
    private TouchLayout.Control hit(float x, float y) {
        for (int i = layout.controls.size() - 1; i >= 0; i--) {
            TouchLayout.Control c = layout.controls.get(i);
            float r = c.diameter(density) / 2;
            if (Math.hypot(x - c.x * getWidth(), y - c.y * getHeight()) <= r) return c;
        }
        return null;
    }

    private Finger finger(int id) {
        for (Finger f : fingers) if (f.id == id) return f;
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editing) {
            edit(event);
            return true;
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        float x = event.getX(index);
        float y = event.getY(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                TouchLayout.Control control = active() ? hit(x, y) : null;
                Finger finger = new Finger(event.getPointerId(index), control, x, y);
                fingers.add(finger);
                if (control == null) {
                    startTouch(finger, x, y);
                } else {
                    // A floating stick is centred where the thumb lands.
                    finger.centreX = layout.floatingStick ? x : control.x * getWidth();
                    finger.centreY = layout.floatingStick ? y : control.y * getHeight();
                    press(finger, true);
                    if (control.kind.isStick()) moveStick(finger, x, y);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Finger finger = finger(event.getPointerId(i));
                    if (finger != null) move(finger, event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Finger finger = finger(event.getPointerId(index));
                if (finger != null) lift(finger, x, y);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private void move(Finger finger, float x, float y) {
        if (finger.control != null && finger.control.kind.isStick()) {
            moveStick(finger, x, y);
            return;
        }
        // With buttons aim, a button that is dragged also turns the view.
        if (finger.control != null && !finger.touching) {
            if (!layout.buttonsAim || !active()
                    || Math.hypot(x - finger.downX, y - finger.downY) <= slop) return;
            startTouch(finger, x, y);
            return;
        }
        if (finger.touching) touch(x, y);
    }

    /** The thumb's offset from the stick's centre, over its radius, kept within the circle. */
    private void moveStick(Finger finger, float x, float y) {
        float r = finger.control.diameter(density) / 2;
        float sx = (x - finger.centreX) / r;
        float sy = (y - finger.centreY) / r;
        float length = (float) Math.hypot(sx, sy);
        if (length > 1) {
            sx /= length;
            sy /= length;
        }
        finger.stickX = sx;
        finger.stickY = sy;
        engine(() -> NativeInput.stick(finger.control.kind.code, finger.stickX, finger.stickY));
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active()) return;
        int alpha = Math.round(layout.opacity * 255);
        for (TouchLayout.Control c : layout.controls) {
            Finger holder = null;
            for (Finger f : fingers) if (f.control == c) holder = f;
            float r = c.diameter(density) / 2;
            float cx = holder != null && c.kind.isStick() ? holder.centreX : c.x * getWidth();
            float cy = holder != null && c.kind.isStick() ? holder.centreY : c.y * getHeight();
            boolean held = holder != null && !c.kind.isStick();
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(held ? HELD : IDLE);
            fill.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth((c == selected ? 4 : 2) * density);
            fill.setColor(c == selected ? SELECTED : 0xFFFFFFFF);
            fill.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, fill);
            if (c.kind.isStick()) {
                // The knob, where the thumb holds it.
                float kx = holder == null ? 0 : holder.stickX, ky = holder == null ? 0 : holder.stickY;
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(holder != null ? HELD : 0xFFBDBDBD);
                fill.setAlpha(alpha);
                canvas.drawCircle(cx + kx * r, cy + ky * r, r / 3, fill);
            }
            // Light text in both states: the fill tells a held control.
            text.setColor(0xFFFFFFFF);
            text.setAlpha(Math.max(alpha, 160));
            canvas.drawText(c.kind.label, cx, cy - (text.ascent() + text.descent()) / 2, text);
        }
    }

    // ---- the editor

    private void startEditing() {
        releaseAll();
        editing = true;
        update();
    }

    private void edit(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            selected = hit(x, y);
        } else if (action == MotionEvent.ACTION_MOVE && selected != null && getWidth() > 0
                && getHeight() > 0) {
            selected.x = TouchLayout.clamp(x / getWidth(), 0, 1);
            selected.y = TouchLayout.clamp(y / getHeight(), 0, 1);
        }
        invalidate();
    }

    private void resize(float step) {
        if (selected == null) return;
        selected.scale = TouchLayout.clamp(selected.scale + step,
                TouchLayout.MIN_SCALE, TouchLayout.MAX_SCALE);
        invalidate();
    }

    private void addControl() {
        TouchLayout.Kind[] kinds = TouchLayout.Kind.values();
        String[] labels = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) labels[i] = kinds[i].label;
        new AlertDialog.Builder(getContext())
                .setTitle("Add a control")
                .setItems(labels, (d, which) -> {
                    TouchLayout.Control added = layout.add(kinds[which]);
                    if (added == null) {
                        Toast.makeText(getContext(), labels[which]
                                + " cannot be added: the layout is full, or the stick is already there",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        selected = added;
                    }
                    invalidate();
                })
                .show();
    }

    // ---- the settings panel

    /** Saves every change at once and tells the engine. */
    private void changed() {
        layout.save(getContext());
        tellSettings();
        update();
    }

    private void openSettings() {
        Context context = getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * density);
        panel.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Touch controls")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .create();

        panel.addView(button("Edit layout", v -> {
            dialog.dismiss();
            startEditing();
        }));
        panel.addView(button("Reset layout", v -> {
            layout.controls.clear();
            layout.controls.addAll(TouchLayout.defaults().controls);
            changed();
        }));
        panel.addView(button("Console", v -> {
            dialog.dismiss();
            engine(NativeInput::openConsole);
        }));

        panel.addView(label("Touch controls"));
        RadioGroup modes = new RadioGroup(context);
        String[] modeNames = {"Auto", "Always", "Off"};
        int[] modeValues = {TouchLayout.TOUCH_AUTO, TouchLayout.TOUCH_ALWAYS, TouchLayout.TOUCH_OFF};
        for (int i = 0; i < modeNames.length; i++) {
            RadioButton mode = new RadioButton(context);
            mode.setText(modeNames[i]);
            mode.setId(View.generateViewId());
            modes.addView(mode);
            if (layout.touchMode == modeValues[i]) mode.setChecked(true);
            int value = modeValues[i];
            mode.setOnCheckedChangeListener((b, on) -> {
                if (!on) return;
                layout.touchMode = value;
                changed();
            });
        }
        panel.addView(modes);

        slider(panel, "Opacity", TouchLayout.MIN_OPACITY, TouchLayout.MAX_OPACITY, 0.05f,
                layout.opacity, v -> layout.opacity = v);
        slider(panel, "Look speed", TouchLayout.MIN_LOOK_SPEED, TouchLayout.MAX_LOOK_SPEED, 0.05f,
                layout.lookSpeed, v -> layout.lookSpeed = v);
        slider(panel, "Move speed", 1, 3, 1, layout.moveSpeed, v -> layout.moveSpeed = Math.round(v));

        check(panel, "Floating stick", layout.floatingStick, on -> layout.floatingStick = on);
        check(panel, "Buttons aim", layout.buttonsAim, on -> layout.buttonsAim = on);
        boolean autoAim = false;
        boolean cheats = false;
        try {
            autoAim = NativeInput.autoAim() != 0;
            cheats = NativeInput.cheats();
        } catch (UnsatisfiedLinkError ignored) {
            // Native not ready yet: no cheats to offer.
        }
        check(panel, "Auto aim", autoAim, on -> engine(() -> NativeInput.setAutoAim(on)));
        if (cheats) {
            check(panel, "God mode", layout.godMode, on -> layout.godMode = on);
            check(panel, "Infinite ammo", layout.infiniteAmmo, on -> layout.infiniteAmmo = on);
        }
        dialog.show();
    }

    private TextView label(String s) {
        TextView label = new TextView(getContext());
        label.setText(s);
        label.setPadding(0, Math.round(12 * density), 0, 0);
        return label;
    }

    private interface FloatSetting {
        void set(float value);
    }

    private interface BooleanSetting {
        void set(boolean on);
    }

    /** A labelled slider from min to max in steps. */
    private void slider(LinearLayout panel, String name, float min, float max, float step,
                        float value, FloatSetting setting) {
        TextView label = label(name + ": " + value);
        panel.addView(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(Math.round((max - min) / step));
        bar.setProgress(Math.round((value - min) / step));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float v = TouchLayout.clamp(min + progress * step, min, max);
                setting.set(v);
                label.setText(name + ": " + v);
                changed();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        panel.addView(bar);
    }

    private void check(LinearLayout panel, String name, boolean on, BooleanSetting setting) {
        CheckBox box = new CheckBox(getContext());
        box.setText(name);
        box.setChecked(on);
        box.setOnCheckedChangeListener((b, checked) -> {
            setting.set(checked);
            changed();
        });
        panel.addView(box);
    }
}
