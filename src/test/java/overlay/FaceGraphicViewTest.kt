/*
 * Drives FaceGraphicView directly with ML Kit Face objects and boxes placed relative to the oval,
 * and records what it reports through its ScanListener. A well-placed face starts a countdown, and
 * each fault posts its own message with code 0 and resets it. FaceTimerTask ticks post hold-still
 * messages before the countdown ends.
 */
package overlay

import android.graphics.RectF
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import app.face.analysis.ScanListener
import com.google.mlkit.vision.face.Face
import mrz.MrzResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.faceId.FaceGraphicView

@RunWith(RobolectricTestRunner::class)
class FaceGraphicViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val statuses = mutableListOf<Pair<String, Int>>()
    /**
     * Counts onCancel calls. The finished countdown makes one.
     */
    private var captures = 0
    private lateinit var view: FaceGraphicView
    private lateinit var oval: RectF

    @Before
    fun setUp() {
        view = FaceGraphicView(context)
        // Laid out at the same 480x640 size that oval is computed for, so boxes built from oval
        // line up with the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 640)
        view.setCameraListener(object : ScanListener {
            override fun onStatus(msg: String, code: Int) { statuses += msg to code }
            override fun onCancel() { captures++ }
            override fun onReset() {}
            override fun onResult(result: MrzResult) {}
        })
        statuses.clear()
        oval = FaceOvalView.ovalRect(480f, 640f)
    }

    private fun face(x: Float = 0f, leftEye: Float? = 0.9f) =
        Face(android.graphics.Rect(), headEulerAngleX = x, leftEyeOpenProbability = leftEye, rightEyeOpenProbability = 0.9f)

    /**
     * A box widthShare times the oval's width wide and 0.8 of its height tall, centred on the oval
     * and moved right by dx. A share of 0.8 fits, 0.4 is too small and 1.2 too large.
     */
    private fun box(widthShare: Float, dx: Float = 0f) = RectF(
        oval.centerX() - oval.width() * widthShare / 2 + dx, oval.centerY() - oval.height() * 0.4f,
        oval.centerX() + oval.width() * widthShare / 2 + dx, oval.centerY() + oval.height() * 0.4f,
    )

    private fun detect(face: Face, box: RectF) {
        // Zeroing lastDetectionTime lets each call be handled even when it follows the previous
        // one at once.
        view.lastDetectionTime = 0L
        view.onFaceDetected(face, box)
    }

    @Test
    fun goodFaceStartsCountdownAndEachFaultShowsItsMessageAndResetsIt() {
        // Faults: wider than the oval, too narrow, shifted a full oval width sideways, head turned
        // 20 degrees about X, and the left eye probably closed or its probability unknown.
        val cases = listOf(
            Triple(face(), box(1.2f), R.string.myid_title_face_zoom_out),
            Triple(face(), box(0.4f), R.string.myid_title_face_zoom_in),
            Triple(face(), box(0.8f, dx = oval.width()), R.string.myid_title_face_in_oval),
            Triple(face(x = 20f), box(0.8f), R.string.myid_title_face_head_rotation),
            Triple(face(leftEye = 0.2f), box(0.8f), R.string.myid_title_face_eye_open),
            Triple(face(leftEye = null), box(0.8f), R.string.myid_title_face_eye_open),
        )
        for ((badFace, badBox, message) in cases) {
            detect(face(), box(0.8f))
            assertTrue(view.timerStarted)
            // A nonzero progress shows that the failing frame puts it back to 0.
            view.progress = 2
            detect(badFace, badBox)
            assertEquals(context.getString(message) to 0, statuses.last())
            assertFalse(view.timerStarted)
            assertEquals(0, view.progress)
        }
        // Stops the timer that the good frames started.
        view.timer?.cancel()
    }

    @Test
    fun countdownTicksThreeSecondsThenTakesThePicture() {
        view.timerStarted = true
        val task = FaceTimerTask(view)
        // The first three ticks post hold-still with codes 1, 2 and 3, and the fourth ends the
        // countdown with onCancel. Idling the main looper runs what each tick posts.
        repeat(4) {
            task.run()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val hold = context.getString(R.string.myid_title_face_hold_still)
        assertEquals(listOf(hold to 1, hold to 2, hold to 3), statuses)
        assertEquals(1, captures)
        // A tick that arrives after a failing frame cancelled the countdown does nothing.
        view.showState()
        statuses.clear()
        FaceTimerTask(view).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Pair<String, Int>>(), statuses)
    }
}
