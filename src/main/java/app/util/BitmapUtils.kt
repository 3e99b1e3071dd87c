package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

/** Decodes a JPEG capture and turns it by the capture's rotation, so the photo stands upright. */
internal fun Image.toBitmap(imageProxy: ImageProxy): Bitmap? {
    // A JPEG capture holds the whole encoded file in its first plane.
    val buffer = planes[0].buffer
    // Reading advances the buffer's position, so a second call on the same image finds no bytes
    // and returns null.
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val rotation = imageProxy.imageInfo.rotationDegrees
    if (rotation == 0) return bitmap
    // For example, 90 degrees turns a 640x480 capture into 480x640.
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Encodes the bitmap losslessly as PNG (the saved file's format). */
internal fun Bitmap.toByteArray(): ByteArray =
    ByteArrayOutputStream().use {
        // PNG ignores the quality value.
        compress(Bitmap.CompressFormat.PNG, 100, it)
        it.toByteArray()
    }
