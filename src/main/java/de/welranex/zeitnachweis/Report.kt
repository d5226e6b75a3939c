/*
 * Holds one month's finished report: header fields, per-shift rows and computed summary.
 */
package de.welranex.zeitnachweis

import java.time.YearMonth

data class Report(
    val title: String,
    val name: String,
    val month: YearMonth,
    val rows: List<ReportRow>,
    val summary: MonthSummary,
    val createdAt: String,
)
