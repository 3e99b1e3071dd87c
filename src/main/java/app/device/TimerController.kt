/*
 * Runs a once-per-second countdown on a caller-given coroutine scope and publishes each remaining
 * second, then a finished marker, through a StateFlow for observers. Calling start again cancels
 * the previous countdown's job before launching the new one.
 */
package app.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class TimerController(val timerScope: CoroutineScope) {

    private var _state = MutableStateFlow(TimerState())
    val state: StateFlow<TimerState> = _state
    var job: Job? = null

    fun start(durationSeconds: Long) {
        // Cancelling first keeps two countdowns from writing interleaved values into the same
        // state.
        job?.cancel()
        job = timerScope.launch { countdown(durationSeconds) }
    }

    /** The countdown itself, in the caller's coroutine; [TimerCountdown] runs it as the controller's job. */
    suspend fun countdown(durationSeconds: Long) {
        run {
            // For 3 seconds, onStart emits 3 at once, then 2, 1 and 0 each follow a one-second
            // delay; for 0 the range is empty and only 0 is emitted.
            val countdown = (durationSeconds - 1 downTo 0)
                .asFlow()
                .onEach { delay(1000) }
                .onStart { emit(durationSeconds) }
                .conflate()
            flow {
                countdown.collect { seconds ->
                    emit(TimerState(secondsRemaining = seconds))
                }
            }
                .onCompletion {
                    // The finished state carries the default secondsRemaining of 0.
                    _state.emit(TimerState(isFinished = true))
                }
                .collect { state ->
                    _state.emit(state)
                }
        }
    }
}
