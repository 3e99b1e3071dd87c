package app.face.analysis

import android.content.Context
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/**
 * Base of the camera analyzers: each frame becomes an ML Kit InputImage, goes to process, and the
 * task's result reaches onResults or onFailure on the main thread. The frame is closed once the
 * task completes; after close() frames are dropped.
 */
abstract class FrameAnalyzer(context: Context) : ImageAnalysis.Analyzer {

    /**
     * Task listeners run on the main thread, so onResults and onFailure may touch views.
     */
    private val executor = ContextCompat.getMainExecutor(context)
    private var closed = false
    private var lastFrameTime = 0L
    private var frameCount = 0
    private var rateWindowStart = 0L
    private var currentFrameRate = 0f

    abstract fun process(image: InputImage): Task<*>

    abstract fun onResults(results: Any, frameInterval: Float, currentFrameRate: Float)

    abstract fun onFailure(e: Throwable)

    @OptIn(markerClass = [ExperimentalGetImage::class])
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // A frame without an image, or one arriving after close(), is closed at once, since
        // CameraX holds back further frames until it is.
        if (closed || mediaImage == null) {
            imageProxy.close()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Milliseconds since the previous frame; the first frame reports 0.
        val frameInterval = if (lastFrameTime == 0L) 0f else (now - lastFrameTime).toFloat()
        lastFrameTime = now
        // Frames counted over one-second windows give the current rate.
        if (now - rateWindowStart >= 1000) {
            // For example, 30 frames over 1000 ms give 30 fps. The rate comes from the window just
            // ended, before this frame is counted.
            currentFrameRate = frameCount * 1000f / maxOf(now - rateWindowStart, 1L)
            rateWindowStart = now
            frameCount = 0
        }
        frameCount++
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The frame is closed only when the task completes, because the InputImage reads from the
        // frame's image.
        process(image)
            .addOnSuccessListener(executor, OnSuccessListener<Any?> { results ->
                if (!closed && results != null) onResults(results, frameInterval, currentFrameRate)
            })
            .addOnFailureListener(executor) { e ->
                if (!closed) onFailure(e)
            }
            .addOnCompleteListener(executor) { imageProxy.close() }
    }

    /**
     * Open so that subclasses can also release their own resources.
     */
    open fun close() {
        closed = true
    }
}
