/*
 * Moves photo processing off the caller's thread by running PhotoProcessTask on
 * Dispatchers.Default and suspending until it finishes.
 */
package app.flow

import androidx.camera.core.ImageProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.presentation.MyIdFaceDetection

class PhotoCaptureTask(val detection: MyIdFaceDetection, val imageProxy: ImageProxy) {

    suspend fun run() {
        withContext(Dispatchers.Default) { PhotoProcessTask(detection, imageProxy).run() }
    }
}
