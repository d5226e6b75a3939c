/*
 * Builds a month report from stored shifts and settings, then renders it as semicolon CSV or as
 * short summary text. build turns each shift of the month into a ReportRow using Calc for the
 * numbers and Fmt for the strings, and attaches Calc's month summary. csv and summaryLines only
 * read the finished Report, so they can be called in any order. The same nowMs goes to every Calc
 * call and to the creation stamp, so rows, summary and createdAt all refer to one instant.
 */
package de.welranex.zeitnachweis

import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs

object Reports {

    /**
     * Written as the last comment line of every CSV export.
     */
    const val DISCLAIMER =
        "Selbst erfasste Zeiten. Dies ist kein Lohnabrechnungsbeleg und keine Rechtsberatung."

    fun build(all: List<Shift>, ym: YearMonth, st: Settings, zone: ZoneId, nowMs: Long): Report {
        val rows = Calc.monthShifts(all, ym, zone).map { s ->
            val day = Calc.dayOf(s, zone)
            // Arguments are positional and must follow ReportRow's field order; a shift without an
            // end shows "läuft" instead of an end time.
            ReportRow(
                Fmt.date(day),
                Fmt.weekday(day),
                Fmt.time(s.startMs, zone),
                if (s.endMs == null) "läuft" else Fmt.time(s.endMs, zone),
                Calc.effectiveBreakMin(s, st, nowMs),
                Calc.netMin(s, st, nowMs),
                s.note,
                s.running,
            )
        }
        // The summary receives the full list `all`, not `rows`, so it depends on Calc.summarize
        // picking the same month.
        return Report(
            title = "Arbeitszeitnachweis",
            name = st.name,
            month = ym,
            rows = rows,
            summary = Calc.summarize(all, ym, st, zone, nowMs),
            createdAt = Fmt.dateTime(nowMs, zone),
        )
    }

    /** Spreadsheet injection guard + keep the single-line CSV structure. */
    fun csvSafe(s: String): String {
        // Line breaks become spaces so a cell cannot split a record, and ';' becomes ',' because
        // ';' is the separator; for example "a;b\n" gives "a,b".
        val flat = s.replace('\r', ' ').replace('\n', ' ').replace(';', ',').trim()
        // A leading formula character gets an apostrophe prefix, so "=SUM(A1)" is written as
        // "'=SUM(A1)".
        return if (flat.isNotEmpty() && flat[0] in "=+-@\t") "'$flat" else flat
    }

    /** Semicolon-separated CSV with CRLF line endings. */
    fun csv(r: Report): String {
        val sb = StringBuilder()
        sb.append("# ").append(r.title).append(' ').append(Fmt.month(r.month)).append("\r\n")
        // The name line appears only when a non-blank name is set.
        if (r.name.isNotBlank()) sb.append("# Name;").append(csvSafe(r.name)).append("\r\n")
        sb.append("# Erstellt;").append(r.createdAt).append("\r\n")
        sb.append("Datum;Wochentag;Beginn;Ende;Pause_Minuten;Arbeitszeit_hmm;Arbeitszeit_Dezimalstunden;Notiz\r\n")
        for (row in r.rows) {
            // Only the note passes through csvSafe; the other row fields are written as they are.
            sb.append(row.date).append(';')
                .append(row.weekday).append(';')
                .append(row.start).append(';')
                .append(row.end).append(';')
                .append(row.breakMin).append(';')
                .append(Fmt.hm(row.netMin)).append(';')
                .append(Fmt.decimalHours(row.netMin)).append(';')
                .append(csvSafe(row.note)).append("\r\n")
        }
        val s = r.summary
        // "Summe" fills the Datum column and four empty cells follow, so the totals land under
        // Arbeitszeit_hmm and Arbeitszeit_Dezimalstunden.
        sb.append("Summe;;;;;").append(Fmt.hm(s.netMin)).append(';')
            .append(Fmt.decimalHours(s.netMin)).append(";\r\n")
        // A target of 0 means off, so the Soll and difference rows are left out.
        if (s.targetMin > 0) {
            sb.append("Soll;;;;;").append(Fmt.hm(s.targetMin)).append(';')
                .append(Fmt.decimalHours(s.targetMin)).append(";\r\n")
            sb.append("Differenz zum Soll;;;;;").append(Fmt.hm(s.overtimeMin)).append(';')
                .append(Fmt.decimalHours(s.overtimeMin)).append(";\r\n")
        }
        sb.append("# ").append(DISCLAIMER).append("\r\n")
        return sb.toString()
    }

    /** Human-readable summary lines. */
    fun summaryLines(r: Report): List<String> {
        val s = r.summary
        val out = ArrayList<String>()
        out.add("Schichten: ${s.shifts} an ${s.days} Tagen")
        out.add("Arbeitszeit gesamt: ${Fmt.hm(s.netMin)} h (${Fmt.decimalHours(s.netMin)})")
        if (s.targetMin > 0) {
            out.add("Soll: ${Fmt.hm(s.targetMin)} h")
            // The sign picks the label and the magnitude is printed, so -90 gives "Minusstunden: "
            // with Fmt.hm(90).
            val prefix = if (s.overtimeMin >= 0) "Überstunden: " else "Minusstunden: "
            out.add(prefix + Fmt.hm(abs(s.overtimeMin)) + " h")
        }
        if (s.hasRunning) out.add("Hinweis: Eine Schicht läuft noch und ist mit der bisherigen Zeit eingerechnet.")
        return out
    }
}
