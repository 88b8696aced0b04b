/*
 * Checks the pure value rules behind the AI controls. snapControlValue is expected to pull a
 * slider value into the bounds it can honour. AiControlPref.equalsDefault is expected to compare a
 * list with its default as a multiset.
 */
package com.melrazo.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The control value rules: slider snapping within odd bounds and equality with a list default. */
class AiControlsTest {
    private fun slider(min: Double?, max: Double?) = ControlSpec("slider", "change-only", null, null, min, max, 1.0, null, 0, null, null)
    private fun list(vararg keys: String) = JsonArray(keys.map { JsonPrimitive(it) })

    @Test fun snappingKeepsToTheBoundsItCanHonour() {
        assertEquals(1024.0, snapControlValue(slider(256.0, null), 1024.0), 0.0)
        assertEquals(256.0, snapControlValue(slider(256.0, null), 3.0), 0.0)
        // The min of 5 lies above the max of 2, and 9 is expected to come back as the min, 5.
        assertEquals(5.0, snapControlValue(slider(5.0, 2.0), 9.0), 0.0)
        // With neither bound set, 7 is expected to come back as 1.0.
        assertEquals(1.0, snapControlValue(slider(null, null), 7.0), 0.0)
    }

    @Test fun aListEqualsItsDefaultOnlyWithTheSameItemsAsOften() {
        // Order is ignored. Counts are not: "x","x" holds "x" twice and "y" never, so it differs
        // from "x","y".
        assertTrue(AiControlPref.equalsDefault(list("y", "x"), list("x", "y")))
        assertFalse(AiControlPref.equalsDefault(list("x", "x"), list("x", "y")))
    }
}
