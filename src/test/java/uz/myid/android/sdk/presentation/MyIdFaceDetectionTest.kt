package uz.myid.android.sdk.presentation

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import org.robolectric.RuntimeEnvironment
import app.flow.PhotoCaptureCallback
import app.session.SessionState
import com.google.mlkit.vision.face.Face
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import overlay.FaceOvalView
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyIdFaceDetectionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before @After
    fun resetSession() = SessionState.reset()

    private fun open(grant: Boolean = true): MyIdFaceDetection {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MyIdFaceDetection::class.java).setup().get()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A JPEG capture of [w] x [h] turned by [rotation]. */
    private fun capture(w: Int, h: Int, rotation: Int, color: (Int, Int) -> Int): ImageProxy {
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { color(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val plane = object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        }
        val image = object : Image() {
            override fun getFormat() = 256
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(plane)
            override fun close() {}
        }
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

    @Test
    fun opensAsksForCameraAndDenyingEndsWith102() {
        val granted = open()
        assertEquals(View.VISIBLE, granted.faceLayout.visibility)
        assertFalse(granted.isFinishing)

        val denied = open(grant = false)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(102, shadowOf(denied).resultCode)
        assertTrue(denied.isFinishing)
    }

    @Test
    fun goodFaceCountsDownAndStartsCaptureWhileFaultyFaceResetsIt() {
        val screen = open()
        val graphic = screen.faceGraphic
        val oval = FaceOvalView.ovalRect(graphic.width.toFloat(), graphic.height.toFloat())
        val fits = RectF(oval).apply { inset(oval.width() * 0.1f, oval.height() * 0.1f) }
        val good = Face(Rect(), leftEyeOpenProbability = 0.9f, rightEyeOpenProbability = 0.9f)
        val closedEyes = Face(Rect(), leftEyeOpenProbability = 0.1f, rightEyeOpenProbability = 0.1f)

        graphic.onFaceDetected(good, fits)
        graphic.lastDetectionTime = 0L
        graphic.onFaceDetected(closedEyes, fits)
        assertEquals(screen.getString(R.string.myid_title_face_eye_open), screen.findViewById<TextView>(R.id.myidFaceMessage).text.toString())
        assertEquals(0, graphic.progress)

        graphic.lastDetectionTime = 0L
        graphic.onFaceDetected(good, fits)
        idleUntil { screen.loadingLayout.visibility == View.VISIBLE }
        // The countdown ran out: the face screen gives way to loading while the picture is taken.
        assertEquals(View.VISIBLE, screen.loadingLayout.visibility)
        assertEquals(View.GONE, screen.faceLayout.visibility)
        assertEquals(screen.getString(R.string.myid_sending_photo), screen.loadingMessage.text.toString())
    }

    @Test
    fun faceEntryCaptureIsTurnedResizedAndEndsWith100AndThePhoto() {
        SessionState.entryType = MyIdEntryType.FACE
        SessionState.resultSent = true
        val screen = open()
        // 800x600 turned by 90 degrees stands 600x800 and is resized to fit 480x640.
        PhotoCaptureCallback(screen).onCaptureSuccess(capture(800, 600, 90) { x, y ->
            if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE
        })
        idleUntil { screen.isFinishing }
        assertEquals(100, shadowOf(screen).resultCode)
        val photo = SessionState.result.bitmap!!
        assertEquals(480 to 640, photo.width to photo.height)
    }

    @Test
    fun blurryCaptureShowsBlurAdviceAndTryAgainRestarts() {
        val screen = open()
        PhotoCaptureCallback(screen).onCaptureSuccess(capture(640, 480, 0) { _, _ -> Color.GRAY })
        idleUntil { screen.adviceLayout.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.myid_blur_fail), screen.adviceTitle.text.toString())
        assertFalse(screen.isFinishing)

        screen.adviceButtonSecond.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, screen.faceLayout.visibility)
        assertEquals(View.GONE, screen.adviceLayout.visibility)
    }

    @Test
    fun captureErrorEndsWith101() {
        val screen = open()
        PhotoCaptureCallback(screen).onError(ImageCaptureException(0, "camera closed", null))
        assertEquals(101, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
