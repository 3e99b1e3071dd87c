/*
 * With a positive ttl, update fills the advice views of the MyIdFaceDetection with the ban title,
 * messages and highlighted remaining time. It then restarts the view model's banTimer countdown
 * for ttl and sets the second button to close the screen. With a ttl of zero or less, nothing is
 * shown and the screen ends with the given exception.
 */
package app.flow

import android.view.View
import app.device.TimerCountdown
import app.util.formatDuration
import app.util.hide
import app.util.highlightSubstring
import app.util.setCompoundDrawables
import app.util.show
import kotlinx.coroutines.launch
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class BanAdviceUpdater(
    private val ttl: Long,
    private val detection: MyIdFaceDetection,
    private val exception: MyIdException
) {

    fun update() {
        // A ttl of zero or below skips the advice screen entirely and passes the exception to
        // finishWithError.
        if (ttl > 0) {
            detection.faceLayout.hide()
            detection.loadingLayout.hide()

            detection.adviceImage.setImageResource(R.drawable.myid_icon_access_limited)
            detection.adviceTitle.apply {
                text = detection.getString(R.string.myid_ban_title)
                    .uppercase()
            }
            detection.adviceDescription.hide()
            detection.adviceFirst.apply {
                setText(R.string.myid_ban_first)
                setCompoundDrawables(R.drawable.myid_icon_ban_first)
            }
            detection.adviceSecond.hide()
            detection.adviceTimer.hide()

            // The same formatted string is put into the message and passed as the part to
            // highlight, so the highlighted text matches what was inserted.
            val formattedTime = detection.formatDuration(ttl)
            detection.adviceThird.highlightSubstring(
                detection.getString(R.string.myid_ban_second, formattedTime),
                formattedTime
            )
            detection.adviceThird.setCompoundDrawables(R.drawable.myid_icon_ban_second)

            // Restart the ban countdown; failures here are only logged
            with(detection.viewModel.banTimer) {
                runCatching {
                    // An earlier countdown is cancelled before a new one starts, and job is
                    // reassigned so the next update can cancel this one.
                    job?.cancel()
                    // this@with is banTimer itself, handed to TimerCountdown together with ttl.
                    job = timerScope.launch { TimerCountdown(this@with, ttl).run() }
                }.onFailure { it.printStackTrace() }
            }

            detection.adviceButtonSecond.apply {
                setText(R.string.myid_exit)
                setOnClickListener { onExitClicked(detection, it) }
            }

            detection.adviceCallMessage.highlightSubstring(
                detection.getString(R.string.myid_ban_call, detection.phoneNumber),
                detection.phoneNumber
            )

            // The layout is shown only after all its child views have been filled in.
            detection.adviceLayout.show()
        } else {
            detection.finishWithError(exception)
        }
    }

    companion object {
        /**
         * Used as the exit button's click handler; it only calls finish on detection.
         */
        fun onExitClicked(detection: MyIdFaceDetection, view: View) {
            detection.finish()
        }
    }
}
