package de.welranex.zeitnachweis

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Zeitrechnung: Minuten, Pausen, Monatssummen und Prüfung neuer Einträge. */
object Calc {
    private const val MIN_MS = 60_000L

    fun truncMin(ms: Long): Long = ms - Math.floorMod(ms, MIN_MS)

    /** The day on which the shift starts. */
    fun dayOf(s: Shift, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(s.startMs).atZone(zone).toLocalDate()

    fun monthShifts(all: List<Shift>, ym: YearMonth, zone: ZoneId): List<Shift> =
        all.filter { YearMonth.from(dayOf(it, zone)) == ym }.sortedBy { it.startMs }

    /** A running shift lasts up to nowMs. */
    private fun lengthMin(s: Shift, nowMs: Long): Long =
        ((s.endMs ?: nowMs) - s.startMs).coerceAtLeast(0) / MIN_MS

    /** Minutes of an open pause up to end. */
    private fun openPauseMin(s: Shift, end: Long): Long =
        s.pauseStartMs?.let { (end - it).coerceAtLeast(0) / MIN_MS } ?: 0

    /**
     * The break taken, an open pause up to the end included; with autoBreak at least what the
     * rules demand for the shift's length. Never more than the shift itself.
     */
    fun effectiveBreakMin(s: Shift, st: Settings, nowMs: Long): Long {
        val len = lengthMin(s, nowMs)
        var b = s.breakMin + openPauseMin(s, s.endMs ?: nowMs)
        if (st.autoBreak) {
            val due = st.rules.filter { len > it.afterMin }.maxOfOrNull { it.breakMin.toLong() } ?: 0
            b = maxOf(b, due)
        }
        return minOf(b, len)
    }

    fun netMin(s: Shift, st: Settings, nowMs: Long): Long =
        lengthMin(s, nowMs) - effectiveBreakMin(s, st, nowMs)

    fun summarize(all: List<Shift>, ym: YearMonth, st: Settings, zone: ZoneId, nowMs: Long): MonthSummary {
        val shifts = monthShifts(all, ym, zone)
        val net = shifts.sumOf { netMin(it, st, nowMs) }
        return MonthSummary(
            month = ym,
            shifts = shifts.size,
            days = shifts.map { dayOf(it, zone) }.distinct().size,
            netMin = net,
            targetMin = st.targetMin.toLong(),
            overtimeMin = net - st.targetMin,
            hasRunning = shifts.any { it.running },
        )
    }

    /** Ends the shift at now (whole minute); an open pause counts into breakMin. */
    fun finish(s: Shift, now: Long): Shift {
        val end = truncMin(now)
        return s.copy(endMs = end, breakMin = s.breakMin + openPauseMin(s, end).toInt(), pauseStartMs = null)
    }

    /** Null if s may be stored, else a message for the user. */
    fun validate(s: Shift, all: List<Shift>, now: Long): String? {
        val end = s.endMs
        // ShiftCodec drops such a shift on reading, so it is never stored.
        if (end != null && end <= s.startMs) return "Ende muss nach dem Beginn liegen (mindestens eine Minute)."
        val others = all.filter { it.id != s.id }
        if (s.running && others.any { it.running }) return "Es läuft bereits eine Schicht."
        val sEnd = end ?: now
        if (others.any { it.startMs < sEnd && s.startMs < (it.endMs ?: now) }) {
            return "Überschneidung mit einer anderen Schicht."
        }
        return null
    }
}
