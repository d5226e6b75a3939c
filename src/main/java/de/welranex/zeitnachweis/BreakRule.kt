package de.welranex.zeitnachweis

/** Pausenregel: breakMin Minuten Pause, sobald eine Schicht länger als afterMin Minuten dauert. */
data class BreakRule(val afterMin: Int, val breakMin: Int)
