/*
 * Submits one verification job and hands its id to the model's polling step. The request body
 * joins the person from the model with the images, device and session data carried by the request.
 * The response goes through the repository: error statuses are mapped by mapJobError and a success
 * is parsed into a JobResponse. Thrown exceptions become error states under the "sendPhoto" label.
 * A success without an id and every error end in viewModel.emitError; only a present id continues.
 */
package app.document

import app.auth.AuthResult
import app.auth.remote.mapJobError
import app.auth.remote.parseJobResponse
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.json.JSONObject
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.JobRequest
import uz.myid.android.sdk.data.model.JobResponse

/**
 * Shared with the polling step, which reads a job at JOBS_PATH/<id>.
 */
internal const val JOBS_PATH = "api/v1/jobs"

/**
 * Submits the job with the person from the model; a job id starts the wait for the result, any
 * error (429 as code 122) goes to the screen's state.
 */
internal suspend fun SubmitJobWorker(viewModel: DetectionViewModel, job: JobRequest) {
    val repository = viewModel.repository
    flow<AuthResult<JobResponse>> {
        val response = repository.client.post(JOBS_PATH) {
            // The body is sent as a JSON string built from the request and the model's person
            // fields.
            setBody(TextContent(job.toJson(viewModel).toString(), ContentType.Application.Json))
        }
        // A 429 here becomes code 122, per the function's own comment.
        repository.handleErrorStatus(response) { repository.mapJobError(this, it) }
            .let { repository.emitIfSuccessful(it) { repository.parseJobResponse(this, it) } }
    }.catch { repository.mapException(this, "sendPhoto", it) }
        .collect { state ->
            state.onSuccess {
                val id = it.payload.data.id
                // Polling starts only with an id; a success body without one is reported as code
                // 103.
                if (id != null) viewModel.startLoading(id)
                else viewModel.emitError(MyIdException("MyId internal error", 103))
            }.onError { viewModel.emitError(it.exception) }
        }
}

/**
 * org.json's put drops a key when given null, so optional values are put as JSONObject.NULL to
 * keep the key present with a JSON null. The threshold is sent as a double.
 */
private fun JobRequest.toJson(viewModel: DetectionViewModel) = JSONObject()
    .put("pass_data", viewModel.passport ?: JSONObject.NULL)
    .put("pinfl", viewModel.pinfl ?: JSONObject.NULL)
    .put("birth_date", viewModel.birthDate)
    .put("front_images", frontImages ?: JSONObject.NULL)
    .put("back_images", backImages ?: JSONObject.NULL)
    .put("country_code", countryCode)
    .put("photo_from_camera", JSONObject().put("front", photo.front))
    .put(
        "device", JSONObject()
            .put("device_token", device.deviceToken ?: JSONObject.NULL)
            .put(
                "info", JSONObject()
                    .put("model", device.info.model)
                    .put("manufacturer", device.info.manufacturer)
                    .put("app_version", device.info.appVersion)
            )
    )
    .put("threshold", threshold.toDouble())
    .put("session_id", sessionId)
    .put("recognized", recognized ?: JSONObject.NULL)
