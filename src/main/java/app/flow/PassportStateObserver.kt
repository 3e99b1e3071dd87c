package app.flow

import app.document.DetectionViewModel
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Collects the model's verification result into the screen (loading, success or error). */
internal class PassportStateObserver(
    private val viewModel: DetectionViewModel,
    private val detection: MyIdFaceDetection,
) : suspend () -> Unit {
    /**
     * Each invocation makes its own collector; cancelling the calling coroutine ends the
     * collection.
     */
    override suspend fun invoke() {
        val collector = FaceResultCollector(detection)
        viewModel.uiState.collect { collector.emit(it) }
    }
}
