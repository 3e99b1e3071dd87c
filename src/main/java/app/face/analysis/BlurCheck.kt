package app.face.analysis

import android.graphics.Bitmap
import android.graphics.Color

/** Photos whose Laplacian variance (0-255 grey levels) falls below this count as blurry. */
internal const val BLUR_THRESHOLD = 100.0

/**
 * The blurry-photo check: true when the photo is blurry. A sharp photo has strong edges, so the
 * Laplacian of its grey levels varies widely; a blurred one has a flat Laplacian.
 */
internal fun analyzeBitmap(bitmap: Bitmap): Boolean = laplacianVariance(bitmap) < BLUR_THRESHOLD

/**
 * Variance of the 4-neighbour Laplacian over the interior pixels; a uniformly grey photo gives 0,
 * so it counts as blurry.
 */
internal fun laplacianVariance(bitmap: Bitmap): Double {
    val w = bitmap.width
    val h = bitmap.height
    // Below 3x3 there is no interior pixel; 0.0 makes such a photo blurry.
    if (w < 3 || h < 3) return 0.0
    val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
    val grey = IntArray(w * h) {
        val c = pixels[it]
        (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
    }
    var sum = 0.0
    var sumSq = 0.0
    for (y in 1 until h - 1) {
        for (x in 1 until w - 1) {
            val i = y * w + x
            // Each value lies within -1020 to 1020, for example 4 * 255 at a white pixel inside
            // black neighbours.
            val lap = (grey[i - 1] + grey[i + 1] + grey[i - w] + grey[i + w] - 4 * grey[i]).toDouble()
            sum += lap
            sumSq += lap * lap
        }
    }
    val n = ((w - 2) * (h - 2)).toDouble()
    val mean = sum / n
    // Variance as the mean of squares minus the squared mean.
    return sumSq / n - mean * mean
}
