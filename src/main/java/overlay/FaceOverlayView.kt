/*
 * Paints a translucent layer over the whole view except a hole where the face oval sits. The hole
 * comes from FaceOvalView.ovalRect at this view's size, so it lines up with the oval outline drawn
 * by a view of the same size.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import uz.myid.android.sdk.R

/** Dims the camera preview everywhere except inside the face oval. */
class FaceOverlayView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.myid_color_face_overlay)
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The path is rebuilt on each draw, so the hole follows the current size after a resize.
        path.reset()
        // With even-odd filling, the area inside both the rectangle and the oval is left
        // unpainted, which turns the oval into the hole.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), Path.Direction.CW)
        path.addOval(FaceOvalView.ovalRect(width.toFloat(), height.toFloat()), Path.Direction.CW)
        canvas.drawPath(path, paint)
    }
}
