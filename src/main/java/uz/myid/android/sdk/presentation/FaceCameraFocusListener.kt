/*
 * Runs one focus and exposure request at the centre of the preview, started from a layout callback
 * rather than right after the camera is bound.
 */
package uz.myid.android.sdk.presentation

import android.view.ViewTreeObserver
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.view.PreviewView
import java.util.concurrent.TimeUnit

/** Waits until the preview is measured, then focuses and meters once on its centre and removes itself. */
internal class FaceCameraFocusListener(
    private val preview: PreviewView,
    private val camera: Camera,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A layout pass before measuring reports a zero size, so it returns and leaves the
        // listener registered for a later pass.
        if (preview.measuredWidth <= 0 || preview.measuredHeight <= 0) return
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Any failure from building or starting the request is only printed, so the layout
        // callback never throws.
        runCatching {
            // A 1×1 factory takes normalised coordinates, so (0.5, 0.5) is the centre of the
            // surface.
            val centerPoint = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(.5f, .5f)
            // The request uses autofocus and auto-exposure together, and the camera drops it after
            // 3 seconds.
            val action = FocusMeteringAction.Builder(
                centerPoint,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
            ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
            camera.cameraControl.startFocusAndMetering(action)
        }.onFailure { it.printStackTrace() }
    }
}
