/*
 * Builds a loading-state handler that, on each call, launches a main-thread coroutine in the
 * activity lifecycle scope to show the loading view.
 */
package app.flow

import androidx.lifecycle.lifecycleScope
import app.auth.AuthResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Показывает экран загрузки на главном потоке. */
internal fun loading(detection: MyIdFaceDetection): (AuthResult.Loading) -> Unit = {
    detection.lifecycleScope.launch(Dispatchers.Main) {
        ResetViewsRenderer(detection).render()
    }
}
