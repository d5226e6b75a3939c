/*
 * Tests Calc's break and net-minute rules, its check of new or changed shifts and the month
 * summary. All times come from at, in one fixed month and the Europe/Berlin zone, so day and month
 * edges don't depend on the machine's zone.
 */
package de.welranex.zeitnachweis

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CalcTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private val st = Settings()
    private fun at(d: Int, h: Int, m: Int = 0) =
        LocalDateTime.of(2026, 3, d, h, m).atZone(zone).toInstant().toEpochMilli()
    private fun shift(id: String, from: Long, to: Long?, breakMin: Int = 0) = Shift(id, from, to, breakMin)

    @Test
    fun breakRules() {
        // A shift from 06:00 lasting the given hours; nowMs 0 plays no part because the shift has
        // an end.
        fun brk(hours: Int, breakMin: Int = 0, settings: Settings = st) =
            Calc.effectiveBreakMin(shift("a", at(2, 6), at(2, 6) + hours * 3_600_000L, breakMin), settings, 0)
        assertEquals(0L, brk(6))                 // not more than 6 h
        assertEquals(30L, brk(7))
        assertEquals(45L, brk(10))
        assertEquals(50L, brk(7, 50))            // more than the rule asks stays
        assertEquals(0L, brk(7, settings = st.copy(autoBreak = false)))
        // A recorded 90 minute break on a 60 minute shift is cut to the shift's length.
        assertEquals(60L, Calc.effectiveBreakMin(shift("a", at(2, 6), at(2, 7), 90), st, 0)) // never more than the shift
        // 7 h are 420 minutes; the rules demand 30 for that length, leaving 390.
        assertEquals(390L, Calc.netMin(shift("a", at(2, 6), at(2, 13)), st, 0))
        // An open pause counts up to now while the shift runs.
        val running = Shift("r", at(2, 6), null, 10, pauseStartMs = at(2, 7))
        // 10 recorded minutes plus the open pause from 07:00 to 07:20 give 30; with autoBreak off
        // no rule adds to that.
        assertEquals(30L, Calc.effectiveBreakMin(running, st.copy(autoBreak = false), at(2, 7, 20)))
        // 59 seconds past 07:20 truncate to 07:20; the 20 pause minutes move into breakMin, giving
        // 30, and pauseStartMs is cleared.
        val done = Calc.finish(running, at(2, 7, 20) + 59_000)
        assertEquals(Shift("r", at(2, 6), at(2, 7, 20), 30), done)
    }

    @Test
    fun validateRefusesEmptyShiftsASecondRunningOneAndOverlaps() {
        val day = shift("d", at(2, 8), at(2, 16))
        val now = at(3, 12)
        assertNotNull(Calc.validate(shift("n", at(3, 8), at(3, 8)), emptyList(), now))
        assertNotNull(Calc.validate(shift("n", at(3, 9), null), listOf(shift("r", at(3, 8), null)), now))
        assertNotNull(Calc.validate(shift("n", at(2, 15), at(2, 18)), listOf(day), now))
        // The running shift counts up to now, the next day at 12:00, so it meets 07:00 to 10:00
        // from 09:00 on.
        assertNotNull(Calc.validate(shift("n", at(3, 7), at(3, 10)), listOf(shift("r", at(3, 9), null)), now)) // reaches now
        // A shift may start in the very millisecond another ends; only true overlap is refused.
        assertNull(Calc.validate(shift("n", at(2, 16), at(2, 18)), listOf(day), now))          // adjacent
        assertNull(Calc.validate(day.copy(endMs = at(2, 17)), listOf(day), now))              // the same shift
        assertNull(Calc.validate(shift("n", at(3, 11), null), listOf(day), now))
    }

    @Test
    fun summarizeCountsTheMonthsShifts() {
        val all = listOf(
            shift("a", at(2, 8), at(2, 12)),
            shift("b", at(2, 13), at(2, 15)),
            shift("c", at(5, 22), at(6, 2)),
            shift("other", LocalDateTime.of(2026, 4, 1, 8, 0).atZone(zone).toInstant().toEpochMilli(), null),
        )
        // a 4 h, b 2 h and c from 22:00 to 02:00 4 h, none over 6 h so no break: 600 net, 0
        // against the target of 600. c counts on its start day, giving two days; the next month's
        // shift is left out.
        val s = Calc.summarize(all, YearMonth.of(2026, 3), st.copy(targetMin = 600), zone, at(31, 12))
        assertEquals(MonthSummary(YearMonth.of(2026, 3), 3, 2, 600, 600, 0, false), s)
        // Input order doesn't matter; monthShifts sorts by start.
        assertEquals(listOf("a", "b", "c"), Calc.monthShifts(all.reversed(), YearMonth.of(2026, 3), zone).map { it.id })
        val april = Calc.summarize(all, YearMonth.of(2026, 4), st, zone, at(31, 12) + 10 * 86_400_000L)
        assertEquals(true, april.hasRunning)
    }
}
