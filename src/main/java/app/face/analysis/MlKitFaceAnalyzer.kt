package app.face.analysis

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

/**
 * Runs ML Kit face detection on each camera frame and hands the largest face, with its box mapped
 * onto the (mirrored, centre-cropped) front-camera preview, to [faceGraphic]. A frame with no face
 * resets the overlay.
 */
class MlKitFaceAnalyzer(context: Context, private val faceGraphic: FaceGraphicView) : FrameAnalyzer(context) {

    /**
     * Classification is on, and faces narrower than 15% of the image are not reported.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.15f)
            .build()
    )

    /** Size of the upright frame, which the face boxes refer to. */
    private var imageWidth = 0
    private var imageHeight = 0

    override fun process(image: InputImage): Task<List<Face>> {
        // At 90 or 270 degrees the sides swap: a 640x480 buffer is 480x640 upright.
        val turned = image.rotationDegrees % 180 != 0
        imageWidth = if (turned) image.height else image.width
        imageHeight = if (turned) image.width else image.height
        return detector.process(image)
    }

    override fun onResults(results: Any, frameInterval: Float, currentFrameRate: Float) {
        // With several faces, the one with the largest box area is used.
        val face = (results as List<*>).filterIsInstance<Face>()
            .maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
        if (face == null) faceGraphic.showState()
        else faceGraphic.onFaceDetected(face, toViewBox(face.boundingBox))
    }

    override fun onFailure(e: Throwable) {
        e.printStackTrace()
    }

    override fun close() {
        super.close()
        detector.close()
    }

    private fun toViewBox(box: Rect): RectF {
        val viewWidth = faceGraphic.width.toFloat()
        val viewHeight = faceGraphic.height.toFloat()
        // Before any frame has been sized, the box is returned unscaled.
        if (imageWidth == 0 || imageHeight == 0) return RectF(box)
        // The preview fills the view and is cropped at the centre, and the front camera is mirrored.
        val scale = maxOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val dx = (viewWidth - imageWidth * scale) / 2
        val dy = (viewHeight - imageHeight * scale) / 2
        // Mirroring swaps the sides: a box's right edge gives the view box's left edge, measured
        // from the view's right.
        return RectF(
            viewWidth - (box.right * scale + dx),
            box.top * scale + dy,
            viewWidth - (box.left * scale + dx),
            box.bottom * scale + dy,
        )
    }
}
