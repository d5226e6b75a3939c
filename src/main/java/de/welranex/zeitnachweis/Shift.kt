package de.welranex.zeitnachweis

/**
 * One work shift.
 * @property endMs null while the shift is running
 */
data class Shift(
    val id: String,
    val startMs: Long,
    val endMs: Long? = null,
    val breakMin: Int = 0,
    val pauseStartMs: Long? = null,
    val note: String = "",
) {
    /**
     * Depends only on endMs; an open pause does not change it.
     */
    val running: Boolean get() = endMs == null
}
