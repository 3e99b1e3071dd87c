/*
 * Runs the face screen under Robolectric against a local `VerificationServer` and checks how each
 * server answer ends or changes the screen. `setUp` starts the server on a free port, points the
 * client's base URL at it and seeds `SessionState` with an AUTH session; `tearDown` undoes all
 * three. Each test opens the screen, passes a drawn bitmap through `submit`, and polls the main
 * looper until the screen finishes or shows its advice panel.
 */
package uz.myid.android.sdk.presentation

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import app.session.SessionState
import java.io.File
import java.time.Duration
import network.HttpConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.VerificationServer
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType

/** An AUTH capture goes to the stand-in verification server and the screen ends by its answer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadJobTest {
    /**
     * With at most 2 failures per 3 s, two failed photos make the next submission for the same
     * person get a 429 with a ttl of at most 3 seconds.
     */
    private val server = VerificationServer(File("stubs/server/persons.csv"), banSeconds = 3, maxFailures = 2)

    @Before
    fun setUp() {
        // `start()` binds a free loopback port and returns it, so the URL is built from that port
        // before any screen is opened.
        System.setProperty(HttpConfig.BASE_URL_PROPERTY, "http://127.0.0.1:${server.start()}/")
        // `SessionState` is reset before it is seeded, so no earlier test's data carries over.
        SessionState.reset()
        SessionState.setSessionData("AA1234567", "05.03.1990", MyIdEntryType.AUTH)
        SessionState.sessionId = "client-1"
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(HttpConfig.BASE_URL_PROPERTY)
        SessionState.reset()
    }

    /** Captures [bitmap] and waits for the screen's answer. */
    private fun MyIdFaceDetection.submit(bitmap: Bitmap, done: MyIdFaceDetection.() -> Boolean) {
        // The panel is hidden first so that a wait for it to become visible only succeeds after
        // this capture's answer, not a previous one.
        adviceLayout.visibility = View.GONE
        capturedBitmap = bitmap
        submitCapture()
        idleUntil { done() }
    }

    /** A symmetric face, or with [lopsided] one whose right half is dark: it scores about 0.5. */
    private fun face(lopsided: Boolean = false) = Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888).apply {
        // A pixel is skin-coloured when |x - 32| + y / 3 < 30, giving a shape that narrows
        // downward. At y = 0 that is x = 3..61; at y = 60 it is x = 23..41. With `lopsided`, every
        // pixel with x ≥ 32 is dark grey instead.
        for (y in 0 until 80) for (x in 0 until 64) setPixel(x, y, if (Math.abs(x - 32) + y / 3 < 30 && !(lopsided && x >= 32)) Color.rgb(220, 180, 150) else Color.DKGRAY)
    }

    @Test
    fun knownPersonEndsWith100AndTheServersFaceIdAndConfidence() {
        val screen = openFaceScreen()
        screen.submit(face()) { isFinishing }
        assertEquals(100, shadowOf(screen).resultCode)
        // 32 is the length of a UUID with its dashes removed, which is how the server builds its
        // `access_token`.
        assertEquals(32, SessionState.result.faceId!!.length)
        assertTrue(SessionState.result.confidence!! in 0.9..1.0)
    }

    @Test
    fun unknownPersonEndsWith103AndTheServersMessage() {
        // This is set after `setUp`, so the server's person lookup fails with "Person not found".
        SessionState.passportData = "AA0000000"
        val screen = openFaceScreen()
        screen.submit(face()) { isFinishing }
        assertEquals(103, shadowOf(screen).resultCode)
        assertEquals("Person not found" to 103, SessionState.exception.message to SessionState.exception.code)
    }

    @Test
    fun photosBelowTheThresholdFailAndRepeatedFailuresShowTheBanCountdownWhoseEndOffersRetry() {
        // The lopsided face scores below 0.8 and fails. The symmetric face scores near 1.0 and
        // would pass.
        SessionState.confidenceThreshold = 0.8f
        val screen = openFaceScreen()
        // Each lopsided photo is one failed result. After two, the ban limit is reached.
        repeat(2) {
            screen.submit(face(lopsided = true)) { adviceLayout.visibility == View.VISIBLE }
            assertEquals(screen.getString(R.string.myid_liveness_fail), screen.adviceTitle.text.toString())
        }
        // This symmetric photo is refused with 429 before it is scored, so the ban screen appears
        // instead of a result.
        screen.submit(face()) { adviceLayout.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.myid_ban_title).uppercase(), screen.adviceTitle.text.toString())
        assertEquals(View.GONE, screen.adviceTimer.visibility)
        val shown = mutableSetOf(screen.adviceThird.text.toString())
        // Four one-second steps of the looper clock cover the whole ttl. At least three distinct
        // texts show that the countdown moved, and the last one must be the "now" text.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shown += screen.adviceThird.text.toString()
        }
        assertTrue(shown.toString(), shown.size >= 3)
        assertEquals(screen.getString(R.string.myid_ban_second_now), screen.adviceThird.text.toString())
        assertEquals(View.VISIBLE, screen.adviceTimer.visibility)
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun stoppedServerEndsWith103AndTheNetworkMessage() {
        // Stopping the server before the screen opens means the upload's connection is refused.
        server.stop()
        val screen = openFaceScreen()
        screen.submit(face()) { isFinishing }
        assertEquals(103, shadowOf(screen).resultCode)
        assertEquals("Please connect to the Internet", SessionState.exception.message)
    }
}
