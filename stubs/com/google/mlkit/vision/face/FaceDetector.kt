// Stand-in for ML Kit face detection's FaceDetector: a skin-tone finder.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/**
 * Finds one face as the largest connected region of skin-tone pixels (YCbCr rule: Cb 77-127,
 * Cr 133-173) on a coarse grid of the upright image. Its box is cut to 1.4 times its width so the
 * neck is left out. Fixed assumption: the head is straight (all angles 0). An eye counts as open by
 * the share of non-skin pixels (white and pupil) in its zone of the box. Reads YUV_420_888 camera
 * frames and bitmaps; other formats give no face.
 */
class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {

    /**
     * Completes the task before returning, on the caller's thread; ML Kit's detector runs
     * asynchronously.
     */
    fun process(image: InputImage): Task<List<Face>> =
        try {
            Tasks.forResult(detect(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * Frees nothing; ML Kit's close releases the detector.
     */
    override fun close() {}

    private fun detect(image: InputImage): List<Face> {
        val sampler = sampler(image) ?: return emptyList()
        val turned = image.rotationDegrees % 180 != 0
        val w = if (turned) image.height else image.width
        val h = if (turned) image.width else image.height
        val step = maxOf(1, maxOf(w, h) / GRID)
        val cols = w / step
        val rows = h / step
        // Upright cell (c, r) is read from the raw frame turned back by the rotation.
        val skin = BooleanArray(cols * rows) { i ->
            val ux = (i % cols) * step
            val uy = (i / cols) * step
            val (x, y) = when (image.rotationDegrees) {
                90 -> uy to image.height - 1 - ux
                180 -> image.width - 1 - ux to image.height - 1 - uy
                270 -> image.width - 1 - uy to ux
                else -> ux to uy
            }
            sampler(x, y)
        }
        val box = largestRegion(skin, cols, rows) ?: return emptyList()
        if ((box.width() + 1) * step < options.minFaceSize * w) return emptyList()
        box.bottom = minOf(box.bottom, box.top + (box.width() * 1.4f).toInt())
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        // The person's left eye is on the right of the (unmirrored) image.
        val left = if (classify) eyeOpen(skin, cols, box, 0.55f) else null
        val right = if (classify) eyeOpen(skin, cols, box, 0.15f) else null
        val rect = Rect(box.left * step, box.top * step, (box.right + 1) * step, (box.bottom + 1) * step)
        // At most one face, with all angles 0; ML Kit can return several faces with estimated
        // angles.
        return listOf(Face(rect, leftEyeOpenProbability = left, rightEyeOpenProbability = right))
    }

    /** Tells for a raw pixel whether it has skin tone. */
    private fun sampler(image: InputImage): ((Int, Int) -> Boolean)? {
        // Only YUV_420_888 media images are read, so other inputs give no face; ML Kit also
        // accepts bitmaps and NV21.
        val planes = image.mediaImage?.planes?.takeIf { image.format == InputImage.IMAGE_FORMAT_YUV_420_888 } ?: return null
        val (yPlane, uPlane, vPlane) = planes
        return { x, y ->
            val luma = yPlane.buffer.get(y * yPlane.rowStride + x * yPlane.pixelStride).toInt() and 0xFF
            val ci = (y / 2) * uPlane.rowStride + (x / 2) * uPlane.pixelStride
            val cb = uPlane.buffer.get(ci).toInt() and 0xFF
            val cr = vPlane.buffer.get((y / 2) * vPlane.rowStride + (x / 2) * vPlane.pixelStride).toInt() and 0xFF
            isSkin(luma.toFloat(), cb.toFloat(), cr.toFloat())
        }
    }

    private fun isSkin(luma: Float, cb: Float, cr: Float) = luma > 40 && cb in 77f..127f && cr in 133f..173f

    /** Bounding box, in cells, of the largest 4-connected region of set cells. */
    private fun largestRegion(cells: BooleanArray, cols: Int, rows: Int): Rect? {
        val seen = BooleanArray(cells.size)
        val stack = IntArray(cells.size)
        var best: Rect? = null
        var bestSize = 0
        for (start in cells.indices) {
            if (!cells[start] || seen[start]) continue
            var top = 0
            stack[top++] = start
            seen[start] = true
            var size = 0
            var x0 = cols; var y0 = rows; var x1 = -1; var y1 = -1
            while (top > 0) {
                val i = stack[--top]
                val x = i % cols
                val y = i / cols
                size++
                x0 = minOf(x0, x); x1 = maxOf(x1, x); y0 = minOf(y0, y); y1 = maxOf(y1, y)
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < cols - 1) i + 1 else -1, i - cols, i + cols)) {
                    if (n in cells.indices && cells[n] && !seen[n]) {
                        seen[n] = true
                        stack[top++] = n
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size
                best = Rect(x0, y0, x1, y1)
            }
        }
        return best?.takeIf { bestSize >= MIN_CELLS }
    }

    /** Share of non-skin cells in the eye zone starting at [from] of the box width, scaled so 8% gives 0.5. */
    private fun eyeOpen(skin: BooleanArray, cols: Int, box: Rect, from: Float): Float {
        val bw = box.width() + 1
        val bh = box.height() + 1
        val x0 = box.left + (bw * from).toInt()
        val x1 = box.left + (bw * (from + 0.3f)).toInt()
        val y0 = box.top + (bh * 0.3f).toInt()
        val y1 = box.top + (bh * 0.5f).toInt()
        var open = 0
        var all = 0
        for (y in y0..y1) for (x in x0..x1) {
            all++
            if (!skin[y * cols + x]) open++
        }
        return if (all == 0) 0f else minOf(1f, open / (all * 0.16f))
    }

    private companion object {
        /** Cells along the image's longer side. */
        const val GRID = 160
        const val MIN_CELLS = 20
    }
}
