/*
 * Switches the face screen back to the live face view, hiding the loading and advice layouts.
 */
package app.flow

import app.util.hide
import app.util.show
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Скрывает загрузку и советы, показывает экран лица. */
internal class ShowProcessRenderer(private val detection: MyIdFaceDetection) {
    suspend fun render() {
        detection.loadingLayout.hide()
        detection.adviceLayout.hide()
        detection.faceLayout.show()
    }
}
