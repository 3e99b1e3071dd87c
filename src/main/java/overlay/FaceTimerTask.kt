package overlay

import android.os.Handler
import android.os.Looper
import java.util.TimerTask
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

/**
 * The 1-second tick of the capture countdown, run by the view's Timer. Each tick moves to the main
 * thread, counts the view's progress up and shows it as a success state; the tick after the
 * [DURATION]-th stops the task and calls the listener's onCancel, which takes the picture.
 */
class FaceTimerTask(private val view: FaceGraphicView) : TimerTask() {

    private val handler = Handler(Looper.getMainLooper())

    override fun run() {
        // TimerTask runs on the timer's thread, and views may only be touched on the main thread.
        handler.post { tick() }
    }

    private fun tick() {
        // A failing frame may have cancelled the countdown after this tick was posted.
        if (!view.timerStarted) return
        // Ticks 1–3 raise progress to DURATION; the fourth tick ends the countdown.
        if (view.progress < DURATION) {
            view.progress++
            view.showState(view.context.getString(R.string.myid_title_face_hold_still), success = true)
        } else {
            // Stops further runs of this task before the listener is called.
            cancel()
            view.cameraListener?.onCancel()
        }
    }

    companion object {
        /** Seconds the face must stay good before the picture is taken. */
        const val DURATION = 3
    }
}
