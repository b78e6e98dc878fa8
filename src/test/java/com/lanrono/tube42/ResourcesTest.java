/*
 * Checks under Robolectric that every generated R field resolves to the resource with the same
 * type and name, then spot-checks the length of one string array and the colour of one state.
 */
package com.lanrono.tube42;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Every id in the first commit's R.java names the resource of that type and name. */
    @Test
    public void everyIdOfRJavaResolvesToItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String name = field.getName();
                // Style names contain dots, which the field names write as underscores, so a field
                // A_B is compared with the style A.B.
                if (type == R.style.class) name = name.replace('_', '.');
                // Both sides are "type/name" texts, so a failure shows the expected and the actual
                // resource side by side.
                assertEquals(type.getSimpleName() + "/" + name, resources.getResourceTypeName(id)
                        + "/" + resources.getResourceEntryName(id));
            }
        }
        assertEquals(12, resources.getStringArray(R.array.explore_categories).length);
        // The second argument is returned only when no state matches, so this also proves the
        // focused state has its own entry.
        assertEquals(-1, resources.getColorStateList(R.color.nav_text)
                .getColorForState(new int[] {android.R.attr.state_focused}, 0));
    }
}
