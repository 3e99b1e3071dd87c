/*
 * Reads the body of a job response and emits a JobResponse carrying its job_id through
 * emitResponse. Unlike the token parser, it always emits an object. An empty body, a non-JSON body
 * or a JSONException each give a default JobResponse().
 */
package app.auth.remote

import app.auth.AuthResult
import app.util.isValidJson
import app.util.nullIfEmpty
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import uz.myid.android.sdk.data.model.JobResponse

internal suspend fun ResponseErrorHandler.parseJobResponse(
    collector: FlowCollector<AuthResult<JobResponse>>, response: HttpResponse
) {
    val body = response.bodyAsText()
    val parsedResponse = try {
        when {
            body.isNullOrEmpty() -> JobResponse()
            isValidJson(body) -> {
                val jResponse = JSONObject(body)
                val id = jResponse.optString("job_id", "")
                // A missing job_id defaults to "" and, like an empty one, goes through
                // nullIfEmpty.
                JobResponse(id.nullIfEmpty())
            }
            else -> JobResponse()
        }
    } catch (_: JSONException) {
        JobResponse()
    }

    emitResponse(collector, parsedResponse, response)
}
