package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import uz.myid.android.sdk.R

/**
 * The oval the face must fill. Each detected face box (in this view's coordinates) is checked
 * against it; the oval turns to the success colour and fills a progress arc while the countdown runs.
 */
class FaceOvalView(context: Context) : View(context) {

    /**
     * 4 dp in pixels.
     */
    private val strokeWidthPx = 4 * resources.displayMetrics.density

    private val ovalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx * 2
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.myid_color_oval_success)
    }

    private var progress = 0

    var faceIsSuccess: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Checks [box] against the oval and hands the outcome to [onChecked]: the face fits (box inside
     * the oval with a small margin), is too close (wider than the oval) or too far (narrower than
     * [TOO_FAR] of it).
     */
    fun updateProgress(
        box: RectF,
        progress: Int,
        onChecked: (faceFound: Boolean, faceToClose: Boolean, faceToFar: Boolean) -> Unit
    ) {
        this.progress = progress
        val oval = ovalRect(width.toFloat(), height.toFloat())
        // With TOO_CLOSE at 1.0, a box merely wider than the oval counts as too close.
        val faceToClose = box.width() > oval.width() * TOO_CLOSE
        val faceToFar = box.width() < oval.width() * TOO_FAR
        // A negative inset grows the rect by 10% per side, so a 700-wide oval accepts boxes up to
        // 840 wide. contains() tests this rectangle, not the oval's curve.
        val bounds = RectF(oval).apply { inset(-oval.width() * MARGIN, -oval.height() * MARGIN) }
        val faceFound = bounds.contains(box)
        // Redraws so the new progress shows.
        invalidate()
        onChecked(faceFound, faceToClose, faceToFar)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val oval = ovalRect(width.toFloat(), height.toFloat())
        ovalPaint.color = ContextCompat.getColor(
            context,
            if (faceIsSuccess) R.color.myid_color_oval_success else R.color.myid_color_oval
        )
        canvas.drawOval(oval, ovalPaint)
        if (faceIsSuccess && progress > 0) {
            // Starts at the top (-90°) and sweeps clockwise; progress 2 of DURATION 3 draws 240°.
            canvas.drawArc(oval, -90f, 360f * progress / FaceTimerTask.DURATION, false, progressPaint)
        }
    }

    companion object {
        const val TOO_CLOSE = 1.0f
        const val TOO_FAR = 0.55f
        const val MARGIN = 0.1f

        /** The oval inside a view of [width] x [height]: 70% of the width, 1.3 times as tall, a little above the centre. */
        fun ovalRect(width: Float, height: Float): RectF {
            // Example: 1000×2000 gives 700×910 at centre (500, 900). 2000×1000 would need 1820 of
            // height, so it is capped at 750 and the width becomes 577.
            var ovalWidth = width * 0.7f
            var ovalHeight = ovalWidth * 1.3f
            if (ovalHeight > height * 0.75f) {
                ovalHeight = height * 0.75f
                ovalWidth = ovalHeight / 1.3f
            }
            val cx = width / 2
            val cy = height * 0.45f
            return RectF(cx - ovalWidth / 2, cy - ovalHeight / 2, cx + ovalWidth / 2, cy + ovalHeight / 2)
        }
    }
}
