/*
 * Switches the face screen to its loading state; the loading handler runs this on the main thread.
 */
package app.flow

import app.util.hide
import app.util.show
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Скрывает экран лица и советы, показывает загрузку. */
internal class ResetViewsRenderer(private val detection: MyIdFaceDetection) {
    suspend fun render() {
        detection.faceLayout.hide()
        detection.adviceLayout.hide()
        detection.loadingLayout.show()
    }
}
