/*
 * Checks through reflection that, for each R table, every field whose name the app's resources
 * know resolves at run time to the same id as the field holds, and that the id maps back to that
 * name.
 */
package com.limelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RTablesTest {
    @Test
    public void everyDefinedResourceHasItsTableId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> table : new Class<?>[]{R$dimen.class, R$drawable.class, R$id.class, R$layout.class,
                R$mipmap.class, R$string.class, R$style.class, R$xml.class}) {
            // The simple name minus its first two characters is the resource type getIdentifier
            // takes, so R$string gives string.
            String type = table.getSimpleName().substring(2);
            for (Field f : table.getFields()) {
                int id = res.getIdentifier(f.getName(), type, "com.limelight");
                // Fields with no resource under that name and type are skipped.
                if (id == 0) continue;
                assertEquals(type + "/" + f.getName(), f.getInt(null), id);
                assertEquals(f.getName(), res.getResourceEntryName(id));
                checked++;
            }
        }
        // More than 200 matches keeps the test from passing when lookups find almost nothing.
        assertTrue(checked > 200);
    }
}
