/*
 * Walks every nested class of R by reflection and checks that each static field's int id resolves,
 * through the application's Resources, to "org.pririlix:<type>/<name>", so the ids in R and the
 * packaged resources agree.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources keep the ids that R.java names. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                String expected = "org.pririlix:" + type.getSimpleName() + "/"
                        + (type == R.style.class ? field.getName().replace('_', '.') : field.getName());
                assertEquals(expected, resources.getResourceName(field.getInt(null)));
                checked++;
            }
        }
        // Pins the number of ids in R, so adding or removing a resource means changing this count.
        assertEquals(10, checked);
    }
}
