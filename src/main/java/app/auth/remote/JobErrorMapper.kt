/*
 * Picks the error to emit for a failed job request. Only a 429 status has its body read and turned
 * into a MyIdException. Every other status passes apiResponse.error through unchanged. The chosen
 * error then goes to emitError on the collector.
 */
package app.auth.remote

import app.auth.ApiResponse
import app.auth.AuthResult
import app.util.isValidJson
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.sentry.Sentry
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.JobResponse

internal suspend fun ResponseErrorHandler.mapJobError(
    collector: FlowCollector<AuthResult<JobResponse>>, apiResponse: ApiResponse
) {
    val sdkError = when (apiResponse.response.status.value) {
        HttpStatusCode.TooManyRequests.value -> {
            val responseBody = apiResponse.response.bodyAsText()
            try {
                // A positive "ttl" from the body becomes the error message
                val message = if (responseBody.isNullOrEmpty()) {
                    "Invalid request"
                } else if (isValidJson(responseBody)) {
                    val jResponse = JSONObject(responseBody)
                    val ttl = jResponse.optLong("ttl", 0)
                    // For example, {"ttl":30} gives the message "30", while a ttl of 0, a negative
                    // ttl or a missing ttl all fall back to "Invalid request".
                    if (ttl > 0) ttl.toString()
                    else "Invalid request"
                } else {
                    // A body that is not JSON is used verbatim as the message, still with code
                    // 122.
                    responseBody
                }
                MyIdException(message, 122)
            } catch (e: Throwable) {
                // Anything thrown while reading or parsing the body is reported to Sentry with a
                // fixed text and replaced by code 103. If reporting fails, the Sentry error's
                // message is reported once more.
                val message = "Error while getting data from server"
                try {
                    Sentry.captureException(Throwable("$message: null"))
                } catch (sentryError: Throwable) {
                    Sentry.captureException(
                        Throwable("ErrorHandler.writeSentry.catch(): " + sentryError.message)
                    )
                }
                MyIdException(
                    "Invalid request",
                    103
                )
            }
        }
        else -> apiResponse.error
    }
    emitError(collector, sdkError)
}
