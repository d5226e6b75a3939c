/*
 * Renders a Report as an A4 PDF, possibly several pages, in memory and returns the bytes. render
 * keeps a shared y baseline cursor and a local newPage closure. newPage finishes the open page,
 * starts the next one, draws the header and table head, and moves y below them. Each row advances
 * y by ROW and forces a new page near the bottom. After the rows come the summary lines and the
 * disclaimer, then the last page is finished and the document is written to a byte stream.
 */
package de.welranex.zeitnachweis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * PDF-Export (A4, ein Monat) über android.graphics.pdf.
 */
object PdfReport {
    // A4 in PostScript-Punkten (72 dpi)
    private const val W = 595
    /**
     * 595 × 842 points is A4 at 72 points per inch.
     */
    private const val H = 842
    private const val M = 40f          // Seitenrand
    private const val ROW = 18f        // Zeilenhöhe

    @Throws(IOException::class)
    fun render(report: Report): ByteArray {
        val doc = PdfDocument()
        var pageNo = 0
        // page and canvas stay null until the first newPage call, which the later !! uses depend
        // on.
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null

        val text = Paint().apply { textSize = 10f; color = Color.BLACK; isAntiAlias = true }
        // Paint(text) copies text's size, colour and antialiasing, so the derived paints differ
        // only in what apply changes.
        val bold = Paint(text).apply { typeface = Typeface.DEFAULT_BOLD }
        val title = Paint(bold).apply { textSize = 18f }
        val muted = Paint(text).apply { color = Color.DKGRAY; textSize = 8.5f }
        val rule = Paint().apply { color = Color.GRAY; strokeWidth = 0.6f }
        val accent = Paint().apply { color = 0xFF00D4FF.toInt(); strokeWidth = 3.2f; isAntiAlias = true }
        val accentBold = Paint().apply { textSize = 9f; color = 0xFF00D4FF.toInt(); typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true }

        // Only the date, weekday and note columns take their x from here; the other four are
        // right-aligned against the COL_R_* edges.
        val cols = floatArrayOf(M, 108f, 150f, 200f, 250f, 312f, 392f) // Start-x der Spalten: Datum, Tag, Beginn, Ende, Pause, Arbeitszeit, Notiz

        var y = 0f

        fun newPage() {
            // PdfDocument allows one open page at a time, so the previous page is finished first.
            page?.let { doc.finishPage(it) }
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNo).create())
            canvas = page!!.canvas
            val c = canvas!!
            // y is a text baseline and starts at 48 points.
            y = M + 8f
            // Kopf
            c.drawLine(M, y, M + 28f, y, // Akzentlinie (Marke)
                accent)
            c.drawText("DW Zeitnachweis", M + 36f, y + 3f, accentBold)
            y += ROW
            if (pageNo == 1) {
                c.drawText(report.title, M, y, title); y += 22f
                // This changes the shared bold paint to 12 points and resets it to 10 right away,
                // otherwise table heads and summary lines would also draw at 12.
                c.drawText(Fmt.month(report.month), M, y, bold.apply { textSize = 12f }); bold.textSize = 10f
                y += 16f
                if (report.name.isNotBlank()) {
                    c.drawText("Name: ${report.name}", M, y, text); y += 14f
                }
                c.drawText("Erstellt am ${report.createdAt}", M, y, muted); y += 20f
            } else {
                // Continuation pages get a one-line header instead of the title block.
                c.drawText("${report.title} ${Fmt.month(report.month)} (Fortsetzung)", M, y, bold); y += 20f
            }
            // Tabellenkopf
            val head = listOf("Datum", "Tag", "Beginn", "Ende", "Pause", "Arbeitszeit", "Notiz")
            c.drawText(head[0], cols[0], y, bold)
            c.drawText(head[1], cols[1], y, bold)
            drawRight(c, head[2], COL_R_START, y, bold)
            drawRight(c, head[3], COL_R_END, y, bold)
            drawRight(c, head[4], COL_R_BREAK, y, bold)
            drawRight(c, head[5], COL_R_NET, y, bold)
            c.drawText(head[6], cols[6], y, bold)
            y += 4f
            c.drawLine(M, y, W - M, y, rule); y += 14f
        }

        newPage()

        // With no rows, a single placeholder line stands in for the table body.
        if (report.rows.isEmpty()) {
            canvas!!.drawText("Keine Einträge in diesem Monat.", M, y, text); y += ROW
        }
        for (row in report.rows) {
            // A new page starts once the baseline passes 842 - 160 = 682 points.
            if (y > H - 160f) newPage()
            val c = canvas!!
            c.drawText(row.date, cols[0], y, text)
            c.drawText(row.weekday, cols[1], y, text)
            drawRight(c, row.start, COL_R_START, y, text)
            drawRight(c, row.end, COL_R_END, y, text)
            drawRight(c, "${row.breakMin} min", COL_R_BREAK, y, text)
            drawRight(c, "${Fmt.hm(row.netMin)} h", COL_R_NET, y, text)
            if (row.note.isNotBlank()) {
                // The note column is 595 - 40 - 392 = 163 points wide, and longer notes are cut by
                // fit.
                val note = fit(row.note, W - M - cols[6], text)
                c.drawText(note, cols[6], y, text)
            }
            y += ROW
        }

        // Summenblock (am Ende der letzten Seite, nötigenfalls neue Seite)
        if (y > H - 150f) newPage()
        run {
            val c = canvas!!
            // The rule sits 6 points above the current baseline, over the gap left by the last
            // row.
            c.drawLine(M, y - 6f, W - M, y - 6f, rule); y += 8f
            for (line in Reports.summaryLines(report)) {
                c.drawText(line, M, y, bold); y += 15f
            }
            y += 12f
            // The disclaimer is cut to one line of 595 - 80 = 515 points.
            c.drawText(
                fit(
                    Reports.DISCLAIMER,
                    W - M * 2, muted
                ), M, y, muted
            )
            y += 12f
            c.drawText("Erstellt mit DW Zeitnachweis 1.1.1", M, y, muted)
        }

        // The last page must be finished before writeTo.
        page?.let { doc.finishPage(it) }
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    /**
     * Switches alignment only for this call and restores it, so shared paints stay left-aligned
     * for other drawText calls.
     */
    private fun drawRight(c: Canvas, text: String, right: Float, y: Float, p: Paint) {
        // Spaltenweise: rechts bündig endet bei "right"
        val start = p.textAlign
        p.textAlign = Paint.Align.RIGHT
        c.drawText(text, right, y, p)
        p.textAlign = start
    }

    /** Kürzt Text auf die verfügbare Breite mit Ellipsis (für lange Freitext-Notizen). */
    private fun fit(text: String, width: Float, p: Paint): String {
        if (p.measureText(text) <= width) return text
        val ell = "..."
        // breakText returns how many characters fit in the width left after the ellipsis, and that
        // count is the substring end.
        val end = p.breakText(text, true, width - p.measureText(ell), null)
        return text.substring(0, end) + ell
    }

    /**
     * Each right edge lies just left of the next column's start, for example 196 before Ende at
     * 200.
     */
    private const val COL_R_BREAK = 308f
    private const val COL_R_START = 196f
    private const val COL_R_NET = 388f
    private const val COL_R_END = 246f
}
