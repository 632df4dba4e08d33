/*
 * Compares each field of every nested class of the cardview and recyclerview R classes with the
 * field of the same name in the app's own R. An int[] field is compared element by element and any
 * other field by equals; a nested class or field missing from the app's R makes the test throw.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The checked-in R classes of cardview and recyclerview keep the numbers aapt gives them. */
public class CheckedInRTest {

    @Test
    public void checkedInClassesMatchTheBuiltTable() throws Exception {
        int compared = 0;
        for (Class<?> checkedIn : new Class<?>[]{androidx.cardview.R.class, androidx.recyclerview.R.class}) {
            for (Class<?> type : checkedIn.getDeclaredClasses()) {
                // For example, a nested class named id is looked up as the app's R$id.
                Class<?> built = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                for (Field field : type.getDeclaredFields()) {
                    Object want = built.getField(field.getName()).get(null);
                    if (field.getType() == int[].class) {
                        assertArrayEquals(type.getName() + "." + field.getName(), (int[]) want, (int[]) field.get(null));
                    } else {
                        assertEquals(type.getName() + "." + field.getName(), want, field.get(null));
                    }
                    compared++;
                }
            }
        }
        // Guards against the loops comparing nothing, which would otherwise pass.
        assertEquals(true, compared > 30);
    }
}
