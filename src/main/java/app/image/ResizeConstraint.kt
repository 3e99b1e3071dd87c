package app.image

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import java.io.File

/**
 * Scales an image down (never up) to fit inside [width] x [height], keeping its aspect ratio, then
 * re-encodes it with [format] and [quality] and writes it back to the same file.
 */
internal class ResizeConstraint(
    private val width: Int,
    private val height: Int,
    private val format: CompressFormat,
    private val quality: Int,
) {
    fun satisfy(imageFile: File): File {
        // A file that does not decode throws instead of being overwritten.
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            ?: throw IllegalArgumentException("Not an image: ${imageFile.name}")
        // For example, 2000x1000 into 1000x1000: scale = min(1, 0.5, 1.0) = 0.5, giving 1000x500.
        val scale = minOf(1f, width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                maxOf(1, (bitmap.width * scale).toInt()),
                maxOf(1, (bitmap.height * scale).toInt()),
                true
            )
        } else bitmap
        // The file is re-encoded and overwritten even when no scaling was needed.
        imageFile.outputStream().use { scaled.compress(format, quality, it) }
        return imageFile
    }
}
