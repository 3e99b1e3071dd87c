package uz.myid.android.sdk.presentation

import android.view.OrientationEventListener
import android.view.Surface

/** Keeps the capture's target rotation with the way the device is held, so the photo comes out upright. */
internal class FaceOrientationListener(private val detection: MyIdFaceDetection) : OrientationEventListener(detection) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Degrees run clockwise from natural; a device turned 90° clockwise needs ROTATION_270,
        // e.g. 100 → ROTATION_270.
        val rotation = when (orientation) {
            in 45 until 135 -> Surface.ROTATION_270
            in 135 until 225 -> Surface.ROTATION_180
            in 225 until 315 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        // Null until capture is bound; rotation changes before then are lost.
        detection.imageCapture?.targetRotation = rotation
    }
}
