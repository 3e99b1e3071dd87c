/*
 * Turns one camera frame into a capture result. The frame becomes a bitmap and is saved to an
 * app-private file whose name is stored in SessionState. That file is passed to compressImageFile
 * with a resize constraint for the current orientation's camera size, and the result is decoded
 * again. When SessionState.withBlurryCheck is set, a true result from analyzeBitmap yields Matched
 * instead of the bitmap. A missing image, an undecodable file or any thrown error ends as
 * CaptureResult.Empty.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.util.Log
import androidx.camera.core.ImageProxy
import app.camera.CameraPermissions
import app.compression.compressImageFile
import app.face.analysis.analyzeBitmap
import app.image.addResizeConstraint
import app.session.SessionState
import java.io.File

internal class ImageProcessor(
    private val imageProxy: ImageProxy,
    private val context: Context
) {
    suspend fun process(): CaptureResult {
        return try {
            // Convert ImageProxy to Bitmap
            val bitmap = imageProxy.image?.toBitmap(imageProxy)
                ?: return CaptureResult.Empty

            // Save bitmap to file
            SessionState.photoFileName = context.saveImageFile(bitmap.toByteArray())
            // The file is reopened by the name stored in SessionState.photoFileName.
            val savedFile = File(context.filesDir, SessionState.photoFileName).writeResized(context)

            // Decode saved file back to bitmap
            val scaledBitmap = runCatching { BitmapFactory.decodeFile(savedFile.absolutePath) }.getOrNull()
                ?: return CaptureResult.Empty

            // Run the blur check if it is enabled
            val isBlurry = if (SessionState.withBlurryCheck) {
                analyzeBitmap(scaledBitmap)
            } else false

            // Return result
            if (isBlurry) CaptureResult.Matched else CaptureResult.BitmapResult(scaledBitmap)

        } catch (e: Throwable) {
            Log.d("LOG_TAG", e.message.toString())
            CaptureResult.Empty
        }
    }

    /**
     * Orientation is read when this runs; any non-portrait orientation uses landscapeSize.
     */
    private suspend fun File.writeResized(context: Context): File =
        compressImageFile(context, this@writeResized) {
            val portrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val cameraSize = if (portrait) CameraPermissions.portraitSize else CameraPermissions.landscapeSize
            addResizeConstraint(cameraSize.width, cameraSize.height)
        }
}
