/*
 * Formats minute counts, dates and epoch-millisecond timestamps as German-style text, and parses
 * typed hour input back into minutes. Every format call passes the shared German locale, and
 * timestamp methods need the caller's ZoneId. hm and parseHours round-trip: hm(525) gives "8:45"
 * and parseHours("8:45") gives 525.
 */
package de.welranex.zeitnachweis

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs

/** Zentrale Formatierung. Deutsches Format: 8:45 h, 23.07.2026, 07:30, Juli 2026. */
object Fmt {
    private val de = Locale.GERMANY

    // Obergrenze für Stundeneingaben (31 Tage × 24 h)
    private const val MAX_HOURS_PER_MONTH = 744

    /**
     * The sign is taken once and the absolute value is split, so -90 becomes "-1:30" rather than
     * "-1:-30".
     */
    fun hm(min: Long): String {
        val sign = if (min < 0) "-" else ""
        val a = abs(min)
        return "%s%d:%02d".format(de, sign, a / 60, a % 60)
    }

    /**
     * The German locale makes the decimal separator a comma, so 525 minutes gives "8,75".
     */
    fun decimalHours(min: Long): String = "%.2f".format(de, min / 60.0)

    fun date(d: LocalDate): String =
        "%02d.%02d.%04d".format(de, d.dayOfMonth, d.monthValue, d.year)

    fun weekday(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.SHORT, de)

    fun time(ms: Long, zone: ZoneId): String {
        val z = Instant.ofEpochMilli(ms).atZone(zone)
        return "%02d:%02d".format(de, z.hour, z.minute)
    }

    fun dateTime(ms: Long, zone: ZoneId): String {
        val z = Instant.ofEpochMilli(ms).atZone(zone)
        return "%02d.%02d.%04d %02d:%02d".format(
            de, z.dayOfMonth, z.monthValue, z.year, z.hour, z.minute
        )
    }

    fun month(ym: YearMonth): String =
        "${ym.month.getDisplayName(TextStyle.FULL, de)} ${ym.year}"

    /**
     * Versteht: "8:45", "8,75", "8.75" → 525. Gibt null bei ungültiger Eingabe.
     */
    fun parseHours(raw: String): Int? {
        val s = raw.trim().replace(',', '.')
        if (s.isEmpty()) return null
        if (s.contains(':')) {
            val parts = s.split(':')
            // Rejects inputs with more than one colon, such as "1:2:3".
            if (parts.size != 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // Minutes must be 0 to 59 and hours at most 744, so "8:45" gives 8*60+45 = 525.
            if (h < 0 || m < 0 || m >= 60 || h > MAX_HOURS_PER_MONTH) return null
            return h * 60 + m
        }
        val d = s.toDoubleOrNull() ?: return null
        // Every comparison with NaN is false, so the explicit isNaN check is what rejects a NaN
        // value.
        if (d < 0 || d > MAX_HOURS_PER_MONTH || d.isNaN()) return null
        // Rounds to the nearest minute: "8.755" gives 525.3, stored as 525.
        return Math.round(d * 60).toInt()
    }

    fun runningShiftLine(netMin: Long): String =
        "Aktuelle Schicht: ${hm(netMin)} h läuft…"
}
