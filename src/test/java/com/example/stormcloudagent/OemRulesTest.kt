/*
 * Feeds sample SSIDs through OemRules.inferFromSsid: padded, mixed-brand, blank and null names.
 */
package com.example.stormcloudagent

import org.junit.Assert.assertEquals
import org.junit.Test

class OemRulesTest {
    @Test
    fun earlierRulesWinAndBlankNamesAreUnknown() {
        val guesses = listOf(" Hotspot 1A2B ", "SYNC Uconnect", "BMW Kia", "Chevy MyLink", "Home", "  ", null)
            .map { OemRules.inferFromSsid(it) }
        // "BMW Kia" gives BMW, the earlier rule; blank and null give "unknown".
        assertEquals(listOf("Ford", "Ford", "BMW", "Chevrolet", "unknown", "unknown", "unknown"), guesses)
    }
}
