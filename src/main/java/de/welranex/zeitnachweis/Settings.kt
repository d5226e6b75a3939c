package de.welranex.zeitnachweis

/**
 * @property targetMin target in minutes (0 = off)
 * @property rules break rules
 * @property name optional name shown on exports
 */
data class Settings(
    val targetMin: Int = 0,
    val autoBreak: Boolean = true,
    val rules: List<BreakRule> = DEFAULT_RULES,
    val name: String = "",
) {
    /**
     * Thresholds are minutes worked: 360 = 6 h, 540 = 9 h.
     */
    companion object {
        /** Default break rules: 30 min after 6 h, 45 min after 9 h. */
        val DEFAULT_RULES = listOf(BreakRule(360, 30), BreakRule(540, 45))
    }
}
