package app.flow

import app.document.DetectionViewModel
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Collects the model's progress message id into the loading screen. */
internal class SessionInitializer(
    private val viewModel: DetectionViewModel,
    private val detection: MyIdFaceDetection,
) : suspend () -> Unit {
    /**
     * Each invocation makes its own collector; cancelling the calling coroutine ends the
     * collection.
     */
    override suspend fun invoke() {
        val collector = RetryCountCollector(detection)
        viewModel.progressMessageIdState.collect { collector.emit(it) }
    }
}
