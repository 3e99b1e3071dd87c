/*
 * Passes each retry count to the attempts renderer.
 */
package app.flow

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Передаёт полученное значение в отрисовку на главном потоке. */
internal class RetryCountCollector(private val detection: MyIdFaceDetection) {
    suspend fun emit(count: Int) {
        // emit returns at once; the rendering runs later on the main thread in the activity
        // lifecycle scope.
        detection.lifecycleScope.launch(Dispatchers.Main) {
            AttemptsRenderer(detection, count).render()
        }
    }
}
