/*
 * Tests Reports and PdfReport on fixed shifts in the Europe/Berlin zone. The input is out of order
 * and holds a running shift and notes with a separator, a line break and a leading "=", to pin
 * down how the CSV writes them. The PDF test counts pages and their size in points.
 */
package de.welranex.zeitnachweis

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private val ym = YearMonth.of(2026, 3)
    private fun at(d: Int, h: Int) = LocalDateTime.of(2026, 3, d, h, 0).atZone(zone).toInstant().toEpochMilli()
    /**
     * The running shift comes first, so the rows must come out sorted by start.
     */
    private val shifts = listOf(
        Shift("b", at(3, 8), null, note = "=SUM(A1)"),
        Shift("a", at(2, 8), at(2, 15), note = "Inventur;\nLager"),
    )

    @Test
    fun buildsRowsCsvAndSummaryLines() {
        val st = Settings(targetMin = 600, name = "Erika")
        // At 10:00 on day 3 the running shift counts 2 h.
        val r = Reports.build(shifts, ym, st, zone, at(3, 10))
        // 7 h get a 30 minute break by the default rules: 390 net minutes.
        assertEquals(ReportRow("02.03.2026", "Mo.", "08:00", "15:00", 30, 390, "Inventur;\nLager", false), r.rows[0])
        assertEquals("läuft", r.rows[1].end)
        // The note's separator and line break become ", " and the "=" note gets a leading
        // apostrophe. 6:30 plus 2:00 give 8:30, 1:30 short of the 10:00 target.
        assertEquals(
            "# Arbeitszeitnachweis März 2026\r\n# Name;Erika\r\n# Erstellt;03.03.2026 10:00\r\n" +
                "Datum;Wochentag;Beginn;Ende;Pause_Minuten;Arbeitszeit_hmm;Arbeitszeit_Dezimalstunden;Notiz\r\n" +
                "02.03.2026;Mo.;08:00;15:00;30;6:30;6,50;Inventur, Lager\r\n" +
                "03.03.2026;Di.;08:00;läuft;0;2:00;2,00;'=SUM(A1)\r\n" +
                "Summe;;;;;8:30;8,50;\r\nSoll;;;;;10:00;10,00;\r\nDifferenz zum Soll;;;;;-1:30;-1,50;\r\n" +
                "# ${Reports.DISCLAIMER}\r\n",
            Reports.csv(r)
        )
        assertEquals(
            listOf("Schichten: 2 an 2 Tagen", "Arbeitszeit gesamt: 8:30 h (8,50)", "Soll: 10:00 h", "Minusstunden: 1:30 h",
                "Hinweis: Eine Schicht läuft noch und ist mit der bisherigen Zeit eingerechnet."),
            Reports.summaryLines(r)
        )
        // Default Settings have no target and no name, so the Soll and Name lines are left out.
        // Ending at 09:00 gives 1 h.
        val noTarget = Reports.build(shifts.take(1).map { it.copy(endMs = at(3, 9)) }, ym, Settings(), zone, at(3, 10))
        assertEquals(listOf("Schichten: 1 an 1 Tagen", "Arbeitszeit gesamt: 1:00 h (1,00)"), Reports.summaryLines(noTarget))
        assertTrue(Reports.csv(noTarget).lines().none { it.startsWith("Soll") || it.startsWith("# Name") })
    }

    @Test
    fun pdfIsA4AndBreaksOntoASecondPage() {
        // n one-hour-or-less shifts spread over days 1 to 28 of the month; returns each page's
        // width and height in points.
        fun pages(n: Int): List<Pair<Float, Float>> {
            val month = (1..n).map { Shift("s$it", at(1 + it % 28, 6) + it * 60_000L, at(1 + it % 28, 7)) }
            Loader.loadPDF(PdfReport.render(Reports.build(month, ym, Settings(), zone, at(31, 12)))).use { pdf ->
                return pdf.pages.map { it.mediaBox.width to it.mediaBox.height }
            }
        }
        // 595 by 842 points is A4; 3 shifts fit on one page, 40 need a second.
        assertEquals(listOf(595f to 842f), pages(3))
        assertEquals(listOf(595f to 842f, 595f to 842f), pages(40))
    }
}
