/*
 * Adds a resize step to an ImageConstraints builder, defaulting to 640×480 JPEG at quality 100.
 */
package app.image

import android.graphics.Bitmap.CompressFormat

internal fun ImageConstraints.addResizeConstraint(
    width: Int = 640,
    height: Int = 480,
    format: CompressFormat = CompressFormat.JPEG,
    quality: Int = 100
) {
    val resizeConstraint = ResizeConstraint(width, height, format, quality)
    constraints.add(resizeConstraint)
}
