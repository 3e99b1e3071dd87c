package app.device

/** The ban countdown: runs [seconds] down on the model's [timer], in the coroutine that calls [run]. */
class TimerCountdown(private val timer: TimerController, private val seconds: Long) {
    /**
     * Returns only when the countdown call on the timer returns.
     */
    suspend fun run() {
        timer.countdown(seconds)
    }
}
