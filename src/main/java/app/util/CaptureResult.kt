package app.util

import android.graphics.Bitmap

/** What processing a captured photo gives: the photo, a blurry photo, or nothing usable. */
internal sealed class CaptureResult {
    data class BitmapResult(val bitmap: Bitmap) : CaptureResult()
    /**
     * The blurry-photo outcome.
     */
    object Matched : CaptureResult()
    object Empty : CaptureResult()
}
