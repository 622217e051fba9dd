/*
 * Exercises TouchLayout without a screen: its defaults, add(), and the round trip through toJson
 * and fromJson, including how fromJson clamps out-of-range values, drops entries and rejects
 * documents.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layout model: defaults, adding, and its JSON document. */
@RunWith(RobolectricTestRunner.class)
public class TouchLayoutTest {

    @Test
    public void defaultsHoldTheShownKindsAtTheirPlaces() {
        TouchLayout layout = TouchLayout.defaults();
        // The defaults hold 13 controls and no look stick; fire sits at x 0.90 at scale 1.
        assertEquals(13, layout.controls.size());
        assertNull(layout.find(TouchLayout.Kind.LOOK_STICK));
        TouchLayout.Control fire = layout.find(TouchLayout.Kind.FIRE);
        assertEquals(0.90f, fire.x, 0);
        assertEquals(1f, fire.scale, 0);
    }

    @Test
    public void addRefusesAFullLayoutAndASecondStick() {
        TouchLayout layout = TouchLayout.defaults();
        // The move stick is already in the defaults, so a second one is refused, while the look
        // stick is added at x 0.60. A repeated JUMP is placed at 0.50, 0.30. Once the layout holds
        // MAX_CONTROLS, any kind is refused.
        assertNull(layout.add(TouchLayout.Kind.MOVE_STICK));
        TouchLayout.Control look = layout.add(TouchLayout.Kind.LOOK_STICK);
        assertEquals(0.60f, look.x, 0);
        TouchLayout.Control copy = layout.add(TouchLayout.Kind.JUMP);
        assertEquals(0.50f, copy.x, 0);
        assertEquals(0.30f, copy.y, 0);
        while (layout.controls.size() < TouchLayout.MAX_CONTROLS) layout.add(TouchLayout.Kind.JUMP);
        assertNull(layout.add(TouchLayout.Kind.WALK));
    }

    @Test
    public void theJsonDocumentKeepsEverything() {
        TouchLayout layout = TouchLayout.defaults();
        layout.opacity = 0.6f;
        layout.lookSpeed = 2.5f;
        layout.moveSpeed = 3;
        layout.godMode = true;
        layout.floatingStick = false;
        layout.touchMode = TouchLayout.TOUCH_OFF;
        layout.controls.get(0).x = 0.33f;
        layout.controls.get(0).scale = 1.5f;
        // Comparing the two JSON strings means every field that toJson writes must be read back by
        // fromJson.
        TouchLayout read = TouchLayout.fromJson(layout.toJson());
        assertEquals(layout.toJson(), read.toJson());
    }

    @Test
    public void fromJsonClampsDropsAndRefuses() {
        // Expected results: opacity 5 clamps to 1, lookSpeed 0 rises to MIN_LOOK_SPEED, moveSpeed
        // 7 falls to 3, and touchMode 9 becomes TOUCH_AUTO. The first stick clamps to x 0, y 1,
        // scale 2. The second stick and the unknown LASER are dropped, JUMP's scale 0.1 rises to
        // 0.5, and a missing floatingStick reads as true.
        TouchLayout read = TouchLayout.fromJson("{\"version\":1,\"opacity\":5,\"lookSpeed\":0,\"moveSpeed\":7,"
                + "\"touchMode\":9,\"controls\":["
                + "{\"kind\":\"MOVE_STICK\",\"x\":-1,\"y\":2,\"scale\":3},"
                + "{\"kind\":\"MOVE_STICK\",\"x\":0.5,\"y\":0.5,\"scale\":1},"
                + "{\"kind\":\"LASER\",\"x\":0.5,\"y\":0.5,\"scale\":1},"
                + "{\"kind\":\"JUMP\",\"x\":0.5,\"y\":0.5,\"scale\":0.1}]}");
        assertNotNull(read);
        assertEquals(1f, read.opacity, 0);
        assertEquals(TouchLayout.MIN_LOOK_SPEED, read.lookSpeed, 0);
        assertEquals(3, read.moveSpeed);
        assertEquals(TouchLayout.TOUCH_AUTO, read.touchMode);
        assertEquals(2, read.controls.size());
        TouchLayout.Control stick = read.controls.get(0);
        assertEquals(0f, stick.x, 0);
        assertEquals(1f, stick.y, 0);
        assertEquals(2f, stick.scale, 0);
        assertEquals(0.5f, read.controls.get(1).scale, 0);
        assertTrue(read.floatingStick);

        // version must be exactly 1 and controls must be present, or fromJson returns null; a
        // missing godMode reads as false.
        assertNull("another version", TouchLayout.fromJson("{\"version\":2,\"controls\":[]}"));
        assertNull("no version", TouchLayout.fromJson("{\"controls\":[]}"));
        assertNull("no controls", TouchLayout.fromJson("{\"version\":1}"));
        assertFalse(TouchLayout.fromJson("{\"version\":1,\"controls\":[]}").godMode);
    }
}
