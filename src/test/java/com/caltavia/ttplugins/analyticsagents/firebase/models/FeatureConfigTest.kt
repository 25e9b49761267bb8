/*
 * Checks FeatureConfig parsing and FeatureConfigMerger. Keys outside parameters and metadata are
 * folded into parameters and override entries with the same name. The Sticky flag in metadata sets
 * isSticky. Merging a list applies the configs in order, so later ones win.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfigMerger.mergeInto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureConfigTest {
    @Test
    fun topLevelKeysFoldIntoParametersAndLaterConfigsWin() {
        val first = FeatureConfig("a", JSONObject("""{"metadata":{"Sticky":true},"parameters":{"x":1,"y":1},"y":2}"""))
        val second = FeatureConfig("b", JSONObject("""{"parameters":{"x":3}}"""))
        assertTrue(first.isSticky)
        assertFalse(second.isSticky)
        // Top-level y=2 overrides parameters.y=1 during parsing.
        assertEquals(2, first.parameters.getInt("y"))

        val merged = FeatureConfigMerger.mergeParameters(listOf(first, second))
        // x is 1 in the first config and 3 in the second, giving 3; y appears only in the first
        // config and stays 2.
        assertEquals(3, merged.getInt("x"))
        assertEquals(2, merged.getInt("y"))
        // Merging an empty list gives an empty object.
        assertEquals(0, FeatureConfigMerger.mergeParameters(emptyList()).length())
        // When both objects hold x, the argument's value 7 is the one in the result.
        assertEquals(7, JSONObject("""{"x":1}""").mergeInto(JSONObject("""{"x":7}""")).getInt("x"))
    }
}
