/*
 * Checks Fmt.parseHours: colon minutes, decimal comma or dot give minutes ("8,75" gives 525); the
 * inputs listed as bad give null.
 */
package de.welranex.zeitnachweis

import org.junit.Assert.assertEquals
import org.junit.Test

class FmtTest {
    @Test
    fun parseHoursTakesColonCommaAndDotAndRefusesTheRest() {
        assertEquals(listOf(525, 525, 525, 9_600), listOf("8:45", "8,75", " 8.75 ", "160").map { Fmt.parseHours(it) })
        for (bad in listOf("", "8:75", "8:", "1:2:3", "-1", "745", "NaN", "acht")) {
            assertEquals(bad, null, Fmt.parseHours(bad))
        }
    }
}
