/*
 * Polls one submitted job until its outcome is known and writes that outcome into the model's
 * state. Each round builds a fresh flow that fetches the job, maps error statuses and parses the
 * body. Exceptions are turned into error states by the repository. A String payload means the job
 * is not ready, so the loop waits a second and asks again. A token, a result code or an unusable
 * body each end the loop, as does any error.
 */
package app.document

import app.auth.AuthResult
import app.auth.remote.parseAccessToken
import app.face.FaceResult
import io.ktor.client.request.get
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import model.HttpResult
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.AccessTokenResponse

/**
 * Pause between two polls, in milliseconds.
 */
private const val POLL_DELAY_MS = 1000L

/**
 * Fetches the job's result until it is ready (a 307 carries "not yet") and puts the outcome into
 * the screen's state: a FaceResult for an access token, otherwise the error.
 */
internal suspend fun StartLoadingJob(viewModel: DetectionViewModel, jobId: String) {
    val repository = viewModel.repository
    var pending = true
    while (pending) {
        // Reset every round; only a String payload sets it again, so every other outcome stops the
        // loop.
        pending = false
        flow<AuthResult<Any?>> {
            val response = repository.client.get("$JOBS_PATH/$jobId")
            repository.handleErrorStatus(response) { repository.handleRedirect(this, it) }
                .let { repository.emitIfSuccessful(it) { repository.parseAccessToken(this, it) } }
        }.catch { repository.mapException(this, "startLoading", it) }
            .collect { state ->
                state.onSuccess {
                    val data = it.payload.data
                    when {
                        // The "not yet" answer: poll again after the delay.
                        data is String -> pending = true
                        // A token wins over a result code; comparisonValue becomes the confidence,
                        // and the response's headers and status are kept.
                        data is AccessTokenResponse && data.accessToken != null ->
                            viewModel.uiStateFlow.value = AuthResult.ResultItem(
                                HttpResult(
                                    FaceResult(data.accessToken, data.comparisonValue),
                                    it.payload.headers,
                                    it.payload.status
                                )
                            )
                        // No token but a result code: the server's note and code are shown as the
                        // error.
                        data is AccessTokenResponse && data.resultCode != null ->
                            viewModel.emitError(MyIdException(data.resultNote, data.resultCode))
                        // A body with neither a token nor a code.
                        else -> viewModel.emitError(MyIdException("MyId internal error", 103))
                    }
                }.onError { viewModel.emitError(it.exception) }
            }
        // No delay after a final outcome, so the loop ends as soon as one arrives.
        if (pending) delay(POLL_DELAY_MS)
    }
}
