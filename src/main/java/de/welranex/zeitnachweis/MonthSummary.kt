package de.welranex.zeitnachweis

import java.time.YearMonth

/** Monatskennzahlen für die Übersicht. */
data class MonthSummary(
    val month: YearMonth,
    val shifts: Int,
    val days: Int,
    val netMin: Long,
    val targetMin: Long,
    val overtimeMin: Long,
    val hasRunning: Boolean
)
