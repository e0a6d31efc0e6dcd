/*
 * Checks Utility's display helpers against the app's string arrays under Robolectric: signed,
 * padded power strings, visual-acuity labels by spinner position, and age that grows from a
 * reference time in epoch seconds.
 */
package com.quaralor.opticalspatientmanager;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The display rules, and the spinner arrays that they and the forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Loaded once from the Robolectric application and shared by every test.
     */
    private static final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void formattedPowerSignsPadsAndMarksZero() {
        assertEquals(" +1.25", Utility.getFormattedPower(1.25f));
        assertEquals(" -9.75", Utility.getFormattedPower(-9.75f));
        assertEquals("-10.00", Utility.getFormattedPower(-10f));
        // Zero gets a dashed placeholder instead of a signed number.
        assertEquals("   --  ", Utility.getFormattedPower(0f));
        // Both 0.3 and 25.25 give null, so callers cannot assume every float formats.
        assertNull(Utility.getFormattedPower(0.3f));
        assertNull(Utility.getFormattedPower(25.25f));
    }

    @Test
    public void everyPowerAndCylinderEntryParsesAndFormats() {
        for (int array : new int[]{R.array.power_values, R.array.cyl_values}) {
            String[] entries = res.getStringArray(array);
            for (String entry : entries) {
                float value = Float.parseFloat(entry);
                // Zero would give the placeholder, so it is matched as "0.00" directly; other
                // entries must round-trip once the leading pad is trimmed.
                String shown = value == 0 ? "0.00" : Utility.getFormattedPower(value).trim();
                assertEquals(entry, shown);
            }
        }
        // Zero sits at index 81 in powers and 61 in cylinders.
        assertEquals("0.00", res.getStringArray(R.array.power_values)[81]);
        assertEquals("0.00", res.getStringArray(R.array.cyl_values)[61]);
    }

    @Test
    public void visualAcuityLabelsFollowTheSpinnerPositions() {
        String[] dv = res.getStringArray(R.array.dv_va);
        String[] nv = res.getStringArray(R.array.nv_va);
        assertEquals(12, dv.length);
        assertEquals(6, nv.length);
        for (int i = 0; i < dv.length; i++) {
            assertEquals(dv[i], Utility.getDvVa(i));
        }
        for (int i = 0; i < nv.length; i++) {
            assertEquals(nv[i], Utility.getNvVa(i));
        }
        // Positions outside the arrays fall back to "6/6" and "N6".
        assertEquals("6/6", Utility.getDvVa(12));
        assertEquals("N6", Utility.getNvVa(-1));
    }

    @Test
    public void ageGrowsByWholeYearsSinceItsReferenceDate() {
        long now = System.currentTimeMillis() / 1000L;
        long year = 365L * 24 * 60 * 60;
        // A zero reference leaves the stored age unchanged.
        assertEquals(30, Utility.calculateAge((short) 30, 0));
        assertEquals(30, Utility.calculateAge((short) 30, now - year + 100));
        assertEquals(32, Utility.calculateAge((short) 30, now - 2 * year - 100));
    }
}
