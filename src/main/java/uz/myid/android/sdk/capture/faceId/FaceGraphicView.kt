/*
 * Shows a face-capture overlay and turns each throttled face detection into a status message or a
 * running capture timer. The constructors stack an overlay view under an oval view, and the oval
 * view judges the detection box. onFaceDetected then checks distance, presence, head pose and eye
 * openness in a fixed order. Only when every check passes does it start a Timer that runs
 * FaceTimerTask once per second. Any other outcome goes through showState, which cancels the
 * timer, sets progress back to 0 and reports the message to cameraListener.
 */
package uz.myid.android.sdk.capture.faceId

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.device.LayoutParamsFactory
import app.face.analysis.ScanListener
import com.google.mlkit.vision.face.Face
import overlay.FaceOvalView
import overlay.FaceOverlayView
import overlay.FaceTimerTask
import java.util.Timer
import kotlinx.coroutines.Job
import uz.myid.android.sdk.R

class FaceGraphicView : FrameLayout {
    /**
     * The oval view is created on first access, which is inside a constructor, so every
     * constructor path adds the same instance.
     */
    private val faceOvalViewLazy = lazy {
        FaceOvalView(this.context).apply {
            layoutParams = LayoutParamsFactory.createFrameLayoutParams(context)
        }
    }

    private val faceOvalView by faceOvalViewLazy // Property delegate

    internal var cameraListener: ScanListener? = null

    var timer: Timer? = null
    var job: Job? = null
    var lastDetectionTime: Long = 0L
    var progress: Int = 0
    var timerStarted: Boolean = false

    /**
     * Each constructor adds the overlay before the oval, so the oval is drawn on top because
     * FrameLayout draws later children over earlier ones.
     */
    constructor(context: Context) : super(context) {
        removeAllViews()
        addView(FaceOverlayView(this.context).apply {
            layoutParams = LayoutParamsFactory.createFrameLayoutParams(this@FaceGraphicView.context)
        })
        addView(faceOvalView)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        removeAllViews()
        addView(FaceOverlayView(this.context).apply {
            layoutParams = LayoutParamsFactory.createFrameLayoutParams(this@FaceGraphicView.context)
        })
        addView(faceOvalView)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        removeAllViews()
        addView(FaceOverlayView(this.context).apply {
            layoutParams = LayoutParamsFactory.createFrameLayoutParams(this@FaceGraphicView.context)
        })
        addView(faceOvalView)
    }

    private fun isHeadPoseValid(face: Face): Boolean {
        val rx = face.headEulerAngleX
        val ry = face.headEulerAngleY
        val rz = face.headEulerAngleZ
        // Each Euler angle must lie within ±12 degrees, bounds included; for example, a yaw of
        // 12.5 fails even if the other two angles are 0.
        return (rx in -12f..12f) && (ry in -12f..12f) && (rz in -12f..12f)
    }

    private fun isLeftEyeOpen(face: Face): Boolean {
        // A missing probability counts as 0, so an eye without classification data is treated as
        // closed.
        return (face.leftEyeOpenProbability ?: 0f) >= 0.5f
    }

    private fun isRightEyeOpen(face: Face): Boolean {
        return (face.rightEyeOpenProbability ?: 0f) >= 0.5f
    }

    fun onFaceDetected(face: Face, detectionBox: RectF) {
        val now = System.currentTimeMillis()
        // Detections less than 800 ms apart are dropped; with lastDetectionTime 500 and now 1000,
        // the gap is 500, so the call returns without updating the time.
        if (now - lastDetectionTime < 800L) {
            return
        }
        lastDetectionTime = now

        faceOvalView.updateProgress(detectionBox, progress) { faceFound, faceToClose, faceToFar ->

            val headPoseValid = isHeadPoseValid(face)
            val leftEyeOpen = isLeftEyeOpen(face)
            val rightEyeOpen = isRightEyeOpen(face)

            // The order sets which message wins: distance first, then no face, then head pose,
            // then eyes. A face that is both too close and rotated only gets the zoom-out message.
            when {
                faceToClose -> {
                    showState(context.getString(R.string.myid_title_face_zoom_out))
                }

                faceToFar -> {
                    showState(context.getString(R.string.myid_title_face_zoom_in))
                }

                !faceFound -> {
                    showState()
                }

                !headPoseValid -> {
                    showState(context.getString(R.string.myid_title_face_head_rotation))
                }

                !leftEyeOpen || !rightEyeOpen -> {
                    showState(context.getString(R.string.myid_title_face_eye_open))
                }

                else -> {
                    // timerStarted stops later passing frames from stacking extra timers; only
                    // cancelTimer clears it.
                    if (!timerStarted) {
                        val newTimer = Timer()
                        timer = newTimer
                        timerStarted = true
                        newTimer.scheduleAtFixedRate(FaceTimerTask(this), 0, 1000)
                    }
                }
            }
        }
    }

    fun reset() {
        this.showState()
        cameraListener?.onReset()
    }

    fun setCameraListener(listener: ScanListener) {
        this.cameraListener = listener
        // Sends the default status and onReset to the new listener at once.
        this.reset()
    }

    fun showState(status: String? = null, success: Boolean = false) {
        if (!success) {
            // The timer is cancelled before reporting, so a non-success status always carries
            // progress 0.
            cancelTimer()
        }
        cameraListener?.onStatus(status ?: context.getString(R.string.myid_title_face_in_oval), progress)
        faceOvalView.faceIsSuccess = success
    }

    private fun cancelTimer() {
        // The flags are reset in both paths, so a failed cancel still lets a later passing frame
        // start a new timer.
        try {
            this.timer?.also {
                it.cancel()
                it.purge()
            }
            this.progress = 0
            timerStarted = false
        } catch (e: Throwable) {
            this.progress = 0
            timerStarted = false
        }
    }

    companion object {
        var sessionCounter = 0
    }

}
