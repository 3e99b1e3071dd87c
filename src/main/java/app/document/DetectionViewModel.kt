/*
 * Holds the inputs for a document check and starts the background work that uses them. Callers
 * fill the mutable fields first. sendPhoto then reads them, together with SessionState and device
 * info, into a JobRequest and hands it to SubmitJobWorker off the main thread. startLoading starts
 * StartLoadingJob for an existing job id instead. Both methods first switch the progress message
 * that the UI observes, and results or failures are reported through uiStateFlow.
 */
package app.document

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthResult
import app.auth.remote.ResponseErrorHandler
import app.device.TimerController
import app.face.FaceResult
import app.session.SessionState
import app.util.nullIfEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.JobRequest

internal class DetectionViewModel constructor(
    val repository: ResponseErrorHandler,
) : ViewModel() {

    /**
     * Starts as AuthResult.Done and is publicly writable, so work that holds this ViewModel can
     * post results; emitError sets an Error here, and uiState exposes the same flow read-only.
     */
    val uiStateFlow: MutableStateFlow<AuthResult<FaceResult>> = MutableStateFlow(AuthResult.Done)
    val uiState: StateFlow<AuthResult<FaceResult>> = uiStateFlow.asStateFlow()

    /**
     * A string resource id, not text. Each start method overwrites it, so the UI shows the message
     * of the most recent call.
     */
    val progressMessageId = MutableStateFlow(R.string.myid_sending_photo)
    val progressMessageIdState = progressMessageId.asStateFlow()

    val banTimer = TimerController(viewModelScope)
    val banTimerState = banTimer.state

    /**
     * These are read only when sendPhoto builds its JobRequest. They must be set before that call,
     * and later changes do not affect a request already built.
     */
    var frontImagePath: String? = null
    var backImagePath: String? = null
    var countryCode: String = ""
    var photoBase64: String = ""
    var deviceToken: String? = null
    var sessionId: String = ""
    var passport: String? = null
    var pinfl: String? = null
    var birthDate: String = ""

    fun startLoading(jobId: String) {
        progressMessageId.value = R.string.myid_loading
        viewModelScope.launch {
            StartLoadingJob(this@DetectionViewModel, jobId)
        }
    }

    fun sendPhoto() {
        progressMessageId.value = R.string.myid_sending_photo
        // Threshold and recognized data are taken from SessionState at the moment of the call. A
        // missing model or manufacturer becomes "Unknown".
        val job = JobRequest(
            frontImages = frontImagePath,
            backImages = backImagePath,
            countryCode = countryCode,
            photo = JobRequest.PhotoFromCamera(photoBase64),
            device = JobRequest.Device(
                deviceToken = deviceToken,
                info = JobRequest.Device.DeviceInfo(
                    model = Build.MODEL ?: "Unknown",
                    manufacturer = Build.MANUFACTURER ?: "Unknown",
                    appVersion = "2.0.9"
                )
            ),
            threshold = SessionState.confidenceThreshold,
            sessionId = sessionId,
            recognized = SessionState.documentData.nullIfEmpty(),
        )
        // Runs in viewModelScope, so the coroutine is cancelled when the ViewModel is cleared. The
        // IO dispatcher keeps the worker off the main thread.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                SubmitJobWorker(
                    this@DetectionViewModel,
                    job
                )
            }
        }
    }

    fun emitError(exception: MyIdException) {
        uiStateFlow.value = AuthResult.Error(exception)
    }
    companion object {
        @JvmField
        var sharedValue = 0
    }
}
