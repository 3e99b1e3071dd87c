package app.flow

import app.document.DetectionViewModel
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Collects the model's ban countdown into the advice screen. */
internal class DateFormatObserver(
    private val viewModel: DetectionViewModel,
    private val detection: MyIdFaceDetection,
) : suspend () -> Unit {
    /**
     * Each invocation makes its own collector and collects until the calling coroutine is
     * cancelled.
     */
    override suspend fun invoke() {
        val collector = BanTimerCollector(detection)
        viewModel.banTimerState.collect { collector.emit(it) }
    }
}
