/*
 * Drives MyIdFaceDetection with hand-built camera images. YUV frames of a drawn face go through
 * the analyzer that CameraX holds, and JPEG captures go to PhotoCaptureCallback. Checks cover the
 * camera permission, the zoom-in and hold-still messages, and a face-entry capture ending with 100
 * and a resized photo. They also cover blur advice with a restart, and a capture error ending with
 * 101.
 */
package uz.myid.android.sdk.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import app.flow.PhotoCaptureCallback
import app.session.SessionState
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import overlay.FaceOvalView
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyIdFaceDetectionTest {
    /**
     * Runs before and after each test, so each one starts and leaves with a fresh session.
     */
    @Before @After
    fun resetSession() = SessionState.reset()

    /**
     * An android.media.Image with a fixed format and size. Each plane is a byte array with its row
     * stride, and a row stride of 0 also gives a pixel stride of 0, as for the single JPEG plane.
     */
    private fun image(format: Int, w: Int, h: Int, vararg planes: Pair<ByteArray, Int>) = object : Image() {
        override fun getFormat() = format
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes.map { (bytes, rowStride) ->
            object : Image.Plane() {
                override fun getRowStride() = rowStride
                override fun getPixelStride() = if (rowStride == 0) 0 else 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            }
        }.toTypedArray<Plane>()
        override fun close() {}
    }

    /**
     * Dynamic proxies give ImageInfo only getRotationDegrees, and ImageProxy only getImage and
     * getImageInfo. Any other call returns null.
     */
    private fun proxy(image: Image, rotation: Int): ImageProxy {
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, m, _ ->
            if (m.name == "getRotationDegrees") rotation else null
        } as ImageInfo
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getImage" -> image
                "getImageInfo" -> info
                else -> null
            }
        } as ImageProxy
    }

    /** A JPEG capture of [w] x [h] turned by [rotation]. */
    private fun capture(w: Int, h: Int, rotation: Int, color: (Int, Int) -> Int): ImageProxy {
        // Pixel i lies at column i % w and row i / w.
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { color(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // 256 is ImageFormat.JPEG, and the whole file is one plane.
        return proxy(image(256, w, h, jpeg.toByteArray() to 0), rotation)
    }

    /** A YUV_420_888 camera frame of [w] x [h] with the colours of [color]. */
    private fun frame(w: Int, h: Int, color: (Int, Int) -> Int): ImageProxy {
        // Luma uses the weights 0.299, 0.587 and 0.114, so DKGRAY, with 68 in each channel, gives
        // 68. toByte keeps the low 8 bits, so values over 127 keep their unsigned pixel value.
        val luma = ByteArray(w * h) { color(it % w, it / w).let { c -> (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)).toInt().toByte() } }
        // Chroma planes are half size in both directions and take the colour of the top-left pixel
        // of each 2x2 block. A grey pixel gives 128 in both, since each weight set sums to 0.
        fun chroma(r: Double, g: Double, b: Double) = ByteArray(w / 2 * (h / 2)) {
            val c = color(it % (w / 2) * 2, it / (w / 2) * 2)
            (128 + r * Color.red(c) + g * Color.green(c) + b * Color.blue(c)).toInt().toByte()
        }
        // 35 is ImageFormat.YUV_420_888. The planes are Y, then Cb and Cr, each with row stride w
        // / 2.
        return proxy(image(35, w, h, luma to w, chroma(-0.1687, -0.3313, 0.5) to w / 2, chroma(0.5, -0.4187, -0.0813) to w / 2), 0)
    }

    /** The analyzer that the screen set on its ImageAnalysis, as CameraX holds it. */
    private fun MyIdFaceDetection.frameAnalyzer() = ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer")
        .apply { isAccessible = true }.get(imageAnalysis!!) as ImageAnalysis.Analyzer

    @Test
    fun opensAsksForCameraAndDenyingEndsWith102() {
        val granted = openFaceScreen()
        assertEquals(View.VISIBLE, granted.faceLayout.visibility)
        assertFalse(granted.isFinishing)

        // The screen asks for the camera alone, and denying it finishes with 102.
        val denied = openFaceScreen(grant = false)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(102, shadowOf(denied).resultCode)
        assertTrue(denied.isFinishing)
    }

    @Test
    fun cameraFramesReachTheScreensAnalyzerAfterAPauseSmallFaceAsksToComeCloserFittingFaceCountsDown() {
        val screen = openFaceScreen()
        // Leaving the app for a moment and coming back.
        getInstrumentation().callActivityOnPause(screen)
        getInstrumentation().callActivityOnResume(screen)
        val graphic = screen.faceGraphic
        val (w, h) = graphic.width to graphic.height
        val oval = FaceOvalView.ovalRect(w.toFloat(), h.toFloat())
        // A skin-tone face of [share] of the oval's width with two dark eyes, on a grey background.
        fun face(share: Float) = frame(w, h) { x, y ->
            val rx = oval.width() * share / 2
            // dx and dy are offsets from the oval's centre in units of the face's radii. The face
            // is an ellipse rx wide and 1.2 rx tall, so dx² + dy² <= 1 lies inside it.
            val dx = (x - oval.centerX()) / rx
            val dy = (y - oval.centerY()) / (rx * 1.2f)
            // Eyes are small boxes around dx = ±0.4, slightly above the centre at dy = -0.15,
            // drawn dark like the background.
            val eye = Math.abs(Math.abs(dx) - 0.4f) < 0.15f && Math.abs(dy + 0.15f) < 0.12f
            if (dx * dx + dy * dy <= 1 && !eye) Color.rgb(220, 180, 150) else Color.DKGRAY
        }
        val analyzer = screen.frameAnalyzer()
        val message = screen.findViewById<TextView>(R.id.myidFaceMessage)

        analyzer.analyze(face(0.4f))
        idleUntil { message.text == screen.getString(R.string.myid_title_face_zoom_in) }
        assertEquals(screen.getString(R.string.myid_title_face_zoom_in), message.text.toString())

        // Cleared so the next frame is handled right after the first.
        graphic.lastDetectionTime = 0L
        analyzer.analyze(face(0.8f))
        idleUntil { message.text == screen.getString(R.string.myid_title_face_hold_still) }
        assertEquals(screen.getString(R.string.myid_title_face_hold_still), message.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.myidFaceDelay).visibility)
        // Cancels the countdown that the fitting face started.
        graphic.timer?.cancel()
    }

    @Test
    fun faceEntryCaptureIsTurnedResizedAndEndsWith100AndThePhoto() {
        SessionState.entryType = MyIdEntryType.FACE
        SessionState.withPhoto = true
        val screen = openFaceScreen()
        // 800x600 turned by 90 degrees stands 600x800 and is resized to fit 480x640.
        PhotoCaptureCallback(screen).onCaptureSuccess(capture(800, 600, 90) { x, y ->
            if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE
        })
        idleUntil { screen.isFinishing }
        assertEquals(100, shadowOf(screen).resultCode)
        val photo = SessionState.result.bitmap!!
        // 600x800 scaled by 0.8 gives 480x640.
        assertEquals(480 to 640, photo.width to photo.height)
    }

    @Test
    fun blurryCaptureShowsBlurAdviceAndTryAgainRestarts() {
        val screen = openFaceScreen()
        // A flat grey JPEG is judged blurry, so the advice screen shows instead of a result.
        PhotoCaptureCallback(screen).onCaptureSuccess(capture(640, 480, 0) { _, _ -> Color.GRAY })
        idleUntil { screen.adviceLayout.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.myid_blur_fail), screen.adviceTitle.text.toString())
        assertFalse(screen.isFinishing)

        // The second advice button is the retry, and it brings back the face layout.
        screen.adviceButtonSecond.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, screen.faceLayout.visibility)
        assertEquals(View.GONE, screen.adviceLayout.visibility)
    }

    @Test
    fun captureErrorEndsWith101() {
        val screen = openFaceScreen()
        // A capture error finishes at once with 101, without idling the looper.
        PhotoCaptureCallback(screen).onError(ImageCaptureException(0, "camera closed", null))
        assertEquals(101, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
