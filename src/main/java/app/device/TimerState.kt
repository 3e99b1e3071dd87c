/*
 * Defaults describe an idle timer: zero seconds left, not finished.
 */
package app.device

data class TimerState(
    val secondsRemaining: Long = 0,
    val isFinished: Boolean = false
)
