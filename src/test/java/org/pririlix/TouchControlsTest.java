/*
 * Opens GameActivityXiii on an 800x400 landscape mdpi screen, sets whether the engine captures
 * input, and dispatches touches at pixel positions of the default layout. ShadowNativeInput
 * records each engine call as a line such as "touch 1 1 400.0 200.0" in its told list. Tests clear
 * that list after opening and filter it by call name through told(). They check which touches
 * become fire, stick, raw-touch or cheat calls, and that layout edits are saved through
 * TouchLayout.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pririlix.TestDevice.click;
import static org.pririlix.TestDevice.find;
import static org.pririlix.TestDevice.idle;
import static org.pririlix.TestDevice.told;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import engine.stub.ShadowNativeInput;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The touch controls over the game screen, as the engine stand-in hears them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class TouchControlsTest {

    /** Fire and the move stick of the default layout, in pixels of an 800x400 screen. */
    private static final float FIRE_X = 720, FIRE_Y = 232, MOVE_X = 120, MOVE_Y = 280;

    /**
     * The activity under test; touch() dispatches to it and the settings helper clicks in it.
     */
    private Activity game;

    /** The game screen, the engine capturing input. */
    private Activity open(boolean captured) {
        // captured is set after setup, and idle(200) lets the screen act on it before told is
        // cleared, so only calls caused by the test's own touches remain.
        game = Robolectric.buildActivity(GameActivityXiii.class).setup().get();
        ShadowNativeInput.captured = captured;
        idle(200);
        ShadowNativeInput.told.clear();
        return game;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0; idle(0) then runs whatever
        // the dispatch posted.
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(0);
    }

    @Test
    public void fireAndTheMoveStickReachTheEngine() {
        open(true);
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        touch(MotionEvent.ACTION_UP, FIRE_X, FIRE_Y);
        // Fire reaches the engine as mouse button 0 pressed and then released.
        assertEquals(List.of("mouseButton 0 true", "mouseButton 0 false"), told("mouseButton"));

        touch(MotionEvent.ACTION_DOWN, MOVE_X, MOVE_Y);
        // The drag is 35 px right and 200 px up from the stick's centre. Normalised, that
        // direction is about (0.17, -0.98), which meets both the "right" and the "forward, up to
        // the rim" checks.
        touch(MotionEvent.ACTION_MOVE, MOVE_X + 35, MOVE_Y - 200);
        touch(MotionEvent.ACTION_UP, MOVE_X + 35, MOVE_Y - 200);
        List<String> stick = told("stick");
        // Stick lines read "stick <index> <x> <y>"; the second-last is the pushed state and the
        // last is the release back to 0,0.
        String[] pushed = stick.get(stick.size() - 2).split(" ");
        assertEquals("0", pushed[1]);
        assertTrue("right", Float.parseFloat(pushed[2]) > 0);
        assertTrue("forward, up to the rim", Float.parseFloat(pushed[3]) < -0.9f);
        assertEquals("stick 0 0.0 0.0", stick.get(stick.size() - 1));
        // Neither fire nor stick use produces raw touch calls.
        assertTrue(told("touch").isEmpty());
    }

    @Test
    public void aFreeAreaDragReachesTheEngineAsTouches() {
        open(true);
        // (400, 200) lies clear of every control. Touch lines carry 1 while the finger is down or
        // moving and 0 on release, then a flag, which is 1 here with input captured and 0 in the
        // hidden-controls test.
        touch(MotionEvent.ACTION_DOWN, 400, 200);
        touch(MotionEvent.ACTION_MOVE, 430, 210);
        touch(MotionEvent.ACTION_UP, 430, 210);
        assertEquals(List.of("touch 1 1 400.0 200.0", "touch 1 1 430.0 210.0", "touch 0 1 430.0 210.0"),
                told("touch"));
        // The surface's rect is reported just before the finger goes down.
        assertTrue(ShadowNativeInput.told.get(ShadowNativeInput.told.indexOf("touch 1 1 400.0 200.0") - 1)
                .startsWith("viewRect "));

        // With buttons aim, a dragged button also turns the view.
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        // Dragging fire 60 px left gives the fourth touch line, after the three free-area lines,
        // at 660.0, 232.0.
        touch(MotionEvent.ACTION_MOVE, FIRE_X - 60, FIRE_Y);
        assertEquals("touch 1 1 660.0 232.0", told("touch").get(3));
    }

    @Test
    public void hiddenControlsSendTouchesAndNoKeys() {
        // Not captured: the controls are hidden, so a press where fire would be arrives as raw
        // touches flagged 0, and there is no Settings button.
        open(false);
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        touch(MotionEvent.ACTION_UP, FIRE_X, FIRE_Y);
        assertEquals(List.of("touch 1 0 720.0 232.0", "touch 0 0 720.0 232.0"), told("touch"));
        assertTrue(told("mouseButton").isEmpty());
        assertNull(find(game.getWindow().getDecorView(), "Settings"));
    }

    @Test
    public void touchModeOffOrAFirstPlayerPadHidesThemButNotTheirSettings() {
        // Touch mode off is saved before the screen opens, so the screen loads it.
        TouchLayout layout = TouchLayout.load(TestDevice.app());
        layout.touchMode = TouchLayout.TOUCH_OFF;
        layout.save(TestDevice.app());
        open(true);
        touch(MotionEvent.ACTION_DOWN, MOVE_X, MOVE_Y);
        touch(MotionEvent.ACTION_UP, MOVE_X, MOVE_Y);
        assertTrue(told("stick").isEmpty());
        assertEquals(List.of("touch 1 0 120.0 280.0", "touch 0 0 120.0 280.0"), told("touch"));

        // Choosing Auto in the settings panel brings the controls back while input is captured.
        click(settings().getWindow().getDecorView(), "Auto");
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        touch(MotionEvent.ACTION_UP, FIRE_X, FIRE_Y);
        assertEquals(List.of("mouseButton 0 true", "mouseButton 0 false"), told("mouseButton"));

        // A key from pad 7 hides the controls. told is cleared after the key, so only the later
        // touch is checked, and Settings stays visible.
        TestDevice.gamepad(7);
        game.dispatchKeyEvent(TestDevice.padKey(7, KeyEvent.ACTION_DOWN));
        idle(100);
        ShadowNativeInput.told.clear();
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        assertTrue("a pad hides them", told("mouseButton").isEmpty());
        assertNotNull(find(game.getWindow().getDecorView(), "Settings"));
    }

    /**
     * Clicks Settings and returns the dialog that click opened.
     */
    private Dialog settings() {
        click(game.getWindow().getDecorView(), "Settings");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEditedLayoutIsKept() {
        open(true);
        click(settings().getWindow().getDecorView(), "Edit layout");
        touch(MotionEvent.ACTION_DOWN, FIRE_X, FIRE_Y);
        // On an 800x400 screen, fire dropped at (400, 100) sits at 0.5 and 0.25 of the width and
        // height. One press of Larger raises its scale from 1.0 to 1.1.
        touch(MotionEvent.ACTION_MOVE, 400, 100);
        touch(MotionEvent.ACTION_UP, 400, 100);
        View root = game.getWindow().getDecorView();
        click(root, "Larger");
        click(root, "Done");
        assertTrue("nothing reaches the engine while editing", told("mouseButton").isEmpty());

        TouchLayout.Control fire = TouchLayout.load(game).find(TouchLayout.Kind.FIRE);
        assertEquals(0.5f, fire.x, 0.001f);
        assertEquals(0.25f, fire.y, 0.001f);
        assertEquals(1.1f, fire.scale, 0.001f);
    }

    @Test
    public void cheatsAreOfferedOnlyWhenTheEngineAllowsThem() {
        open(true);
        // With cheats off in the engine, the panel offers no god mode.
        assertNull(find(settings().getWindow().getDecorView(), "God mode"));
        ShadowNativeInput.cheats = true;
        View panel = settings().getWindow().getDecorView();
        assertNotNull(find(panel, "Infinite ammo"));
        // Clicking God mode tells the engine once and saves godMode, leaving infiniteAmmo
        // unchanged.
        click(panel, "God mode");
        assertEquals(List.of("setGodMode true"), told("setGodMode"));
        assertTrue(TouchLayout.load(game).godMode);
        assertFalse(TouchLayout.load(game).infiniteAmmo);

        // Shown again where the engine allows none: the saved god mode is not told as on.
        ShadowNativeInput.cheats = false;
        // Capture is toggled off and then on, with idles, so the controls are shown again. With
        // cheats now forbidden, both cheats are told off even though godMode stays saved as true.
        ShadowNativeInput.captured = false;
        idle(200);
        ShadowNativeInput.told.clear();
        ShadowNativeInput.captured = true;
        idle(200);
        assertEquals(List.of("setGodMode false"), told("setGodMode"));
        assertEquals(List.of("setInfiniteAmmo false"), told("setInfiniteAmmo"));
    }
}
