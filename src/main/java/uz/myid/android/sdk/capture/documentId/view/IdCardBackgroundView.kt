/*
 * Draws a dimmed overlay with a rounded clear window, outlined in gray, for framing an ID card.
 * onDraw sizes the window from the view's dimensions and orientation and dims the whole view
 * inside an offscreen layer. It then erases the window with a CLEAR paint and strokes its edge.
 * Each view creates the three paints once and reuses them on every draw.
 */
package uz.myid.android.sdk.capture.documentId.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import uz.myid.android.sdk.R

class IdCardBackgroundView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @JvmField
    val strokePaint = Paint().apply {
        color = ResourcesCompat.getColor(resources, R.color.myid_color_gray_500, null)
        alpha = 255
        strokeWidth = 8f
        style = Paint.Style.STROKE
    }

    @JvmField
    val dimPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        // 180 of 255, so the dimming is about 70 percent opaque.
        alpha = 180
    }

    @JvmField
    val clearPaint = Paint().apply {
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Centers a box sized as a percentage of the view, 80 by 40 in portrait and 40 by 70 in
     * landscape; a 1000 by 2000 portrait view gives 800 by 800, spanning 100 to 900 across and 600
     * to 1400 down.
     */
    private fun getBarcodeReticleBox(): RectF {
        val isPortrait =
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val width = width.toFloat()
        val height = height.toFloat()
        val widthPercent = if (isPortrait) 80 else 40
        val heightPercent = if (isPortrait) 40 else 70
        val rectWidth = width * widthPercent / 100
        val rectHeight = height * heightPercent / 100
        val centerX = width / 2
        val centerY = height / 2

        val left = centerX - rectWidth / 2
        val top = centerY - rectHeight / 2
        val right = centerX + rectWidth / 2
        val bottom = centerY + rectHeight / 2

        return RectF(left, top, right, bottom)
    }

    public override fun onDraw(canvas: Canvas) {
        val reticleBox = getBarcodeReticleBox()

        // The separate layer confines the CLEAR erase to the dim fill, so whatever lies behind the
        // view shows through the window.
        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), dimPaint)
        canvas.drawRoundRect(reticleBox, 24f, 24f, clearPaint)
        // Drawn after the erase so the outline survives; the 8-pixel stroke is centered on the box
        // edge, so half of it lies inside the window.
        canvas.drawRoundRect(reticleBox, 24f, 24f, strokePaint)
        canvas.restoreToCount(saveCount)
    }
}
