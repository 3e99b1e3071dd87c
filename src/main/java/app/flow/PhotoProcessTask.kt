package app.flow

import androidx.camera.core.ImageProxy
import app.util.CaptureResult
import app.util.ImageProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class PhotoProcessTask(val detection: MyIdFaceDetection, val imageProxy: ImageProxy) {

    suspend fun run() {
        // Any exception from processing is treated the same as a result that is not a BitmapResult
        // and reported as a blur error.
        runCatching {
            when (val result = withContext(Dispatchers.IO) { ImageProcessor(imageProxy, detection).process() }) {
                is CaptureResult.BitmapResult -> {
                    detection.capturedBitmap = result.bitmap
                    detection.submitCapture()
                }

                else -> detection.handleCaptureError(detection.blurException)
            }
        }.onFailure { detection.handleCaptureError(detection.blurException) }

        // Closed after both success and failure so the camera can deliver the next frame.
        imageProxy.close()
    }
}
