/*
 * Handles the result of a CameraX capture. A captured ImageProxy goes to PhotoCaptureTask,
 * launched in the screen's lifecycleScope. A capture error is reported to Sentry, and the screen
 * finishes with result code 101 and an empty Intent.
 */
package app.flow

import android.content.Intent
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.lifecycle.lifecycleScope
import io.sentry.Sentry
import kotlinx.coroutines.launch
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class PhotoCaptureCallback(private val detection: MyIdFaceDetection) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(imageProxy: ImageProxy) {
        detection.lifecycleScope.launch { PhotoCaptureTask(detection, imageProxy).run() }
    }

    override fun onError(e: ImageCaptureException) {
        val message = e.message
        try {
            Sentry.captureException(Throwable("MyIdFaceDetection.takePicture.onError" + ": " + message))
        } catch (throwable: Throwable) {
            // If the first report throws, a second report carrying that failure's message is sent.
            Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): " + throwable.message))
        }
        detection.setResult(101, Intent())
        detection.finish()
    }
}
