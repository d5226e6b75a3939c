/*
 * One shift as display strings, with break and net minutes kept numeric.
 */
package de.welranex.zeitnachweis

data class ReportRow(
    val date: String,
    val weekday: String,
    val start: String,
    val end: String,
    val breakMin: Long,
    val netMin: Long,
    val note: String,
    val open: Boolean,
)
