/*
 * Updates the ban countdown text on the face screen for each timer state: a highlighted remaining
 * time while counting down, and a "now" message once it finishes.
 */
package app.flow

import app.device.TimerState
import app.util.formatDuration
import app.util.highlightSubstring
import app.util.setVisibleOrGone
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Обновляет обратный отсчёт блокировки. */
internal class BanTimerCollector(private val detection: MyIdFaceDetection) {
    suspend fun emit(state: TimerState) {
        if (state.isFinished) {
            detection.adviceThird.setText(detection.getString(R.string.myid_ban_second_now))
        } else {
            val ttl = detection.formatDuration(state.secondsRemaining)
            detection.adviceThird.highlightSubstring(
                detection.getString(R.string.myid_ban_second, ttl), ttl
            )
        }

        // Visibility and the enabled flag both follow isFinished, so the timer view becomes usable
        // only when the countdown ends.
        detection.adviceTimer.setVisibleOrGone(state.isFinished)
        detection.adviceTimer.isEnabled = state.isFinished
    }
}
