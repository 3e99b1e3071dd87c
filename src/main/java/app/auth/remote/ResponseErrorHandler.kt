/*
 * Turns Ktor HTTP responses and thrown exceptions into AuthResult values emitted to a flow
 * collector, and reports failures to Sentry. handleErrorStatus sends 3xx–5xx responses to an
 * onError callback as an ApiResponse holding a MyIdException, while emitIfSuccessful forwards only
 * 2xx responses. Both return the response unchanged, so the two calls can be chained on one
 * response. handleRedirect then turns a stored ApiResponse into either a result item (for 307) or
 * an error. Every emit helper follows its single result or error with AuthResult.Done.
 */
package app.auth.remote

import app.util.isValidJson
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.sentry.Sentry
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import uz.myid.android.sdk.capture.MyIdException
import app.auth.AuthResult
import app.auth.ApiResponse
import model.HttpResult
import mapper.ErrorMapper

class ResponseErrorHandler(
    val client: HttpClient,
) {

    // Passes 3xx, 4xx and 5xx responses to onError and logs them; the response is returned unchanged
    suspend fun handleErrorStatus(
        response: HttpResponse,
        onError: suspend (apiResponse: ApiResponse) -> Unit,
    ): HttpResponse {
        // Statuses outside 300..599, such as 2xx or 1xx, match no branch, so onError is not called
        // and nothing is logged.
        when (response.status.value) {
            in 400..499 -> {
                val body = response.bodyAsText()

                onError.invoke(
                    ApiResponse(
                        error = try {
                            // The message is chosen in this order: an empty body gives "Invalid
                            // request", and a non-JSON body is used as it stands. In JSON, a
                            // non-empty "error" wins; otherwise the first "msg" in "detail" is
                            // used, falling back to "Invalid request". For example,
                            // {"detail":[{"msg":"bad phone"}]} gives "bad phone", while
                            // {"error":"x","detail":[{"msg":"y"}]} gives "x".
                            if (body.isNotEmpty()) {
                                if (isValidJson(body)) {
                                    val jsonObject = JSONObject(body)
                                    val detailArray = jsonObject.optJSONArray("detail")
                                    val error = jsonObject.optString("error", "")
                                    val messages = mutableListOf<String>().apply {
                                        if (detailArray != null) {
                                            // An index without a JSON object makes optJSONObject
                                            // return null, so an empty string is added rather than
                                            // the index being skipped.
                                            for (i in 0..detailArray.length()) {
                                                val objectDetail = detailArray.optJSONObject(i)
                                                val detailString = objectDetail?.optString("msg", "") ?: ""
                                                add(detailString)
                                            }
                                        }
                                    }

                                    when (error.isEmpty()) {
                                        // Only the first entry counts: if it is empty, the
                                        // fallback is used even when later entries carry text.
                                        true -> messages.firstOrNull()?.takeIf { it.isNotEmpty() }
                                            ?: "Invalid request"
                                        else -> error
                                    }
                                } else {
                                    body
                                }
                            } else {
                                "Invalid request"
                            }
                        } catch (e: Throwable) {
                            // Any throw while parsing the body is reported and replaced by
                            // "Invalid request". The nested try reports a second time if the first
                            // Sentry call itself throws.
                            try {
                                Sentry.captureException(Throwable("Error while getting data from server: null"))
                            } catch (throwable: Throwable) {
                                Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): ${throwable.message}"))
                            }
                            "Invalid request"
                        }.let { MyIdException(it, 103) },
                        response = response,
                    )
                )

                // Runs only after onError returns, so a callback that throws skips the logging.
                logError(response)
            }

            in 300..399, in 500..599 -> {
                // For redirects and server errors, the body text goes through ErrorMapper.map
                // instead of the JSON parsing used for 4xx.
                onError.invoke(
                    ApiResponse(
                        error = ErrorMapper.map(response.bodyAsText()),
                        response = response,
                    )
                )

                logError(response)
            }
        }

        return response
    }

    suspend fun emitIfSuccessful(
        response: HttpResponse,
        emit: suspend (response: HttpResponse) -> Unit,
    ): HttpResponse {
        // Only 2xx responses reach emit; any other status returns without calling it.
        when (response.status.value) {
            in 200..299 -> {
                emit.invoke(response)
            }
        }

        return response
    }

    // A 307 response carries its data in the body; any other status is emitted as the stored error
    suspend fun handleRedirect(
        collector: FlowCollector<AuthResult<String>>,
        apiResponse: ApiResponse,
    ) {
        when (apiResponse.response.status.value) {
            // A 307 arrives here through the 300..399 branch of handleErrorStatus, which did not
            // report it to Sentry. The body becomes the data, together with the response headers
            // and status.
            307 -> {
                val body = apiResponse.response.bodyAsText()

                emitResponse(
                    collector = collector,
                    data = body,
                    response = apiResponse.response
                )
            }

            else -> {
                emitError(
                    collector = collector,
                    exception = apiResponse.error
                )
            }
        }
    }

    suspend fun <T> mapException(
        collector: FlowCollector<AuthResult<T>>,
        logPath: String,
        exception: Throwable,
    ) {
        // Each case yields code 103, and only the message differs. SocketTimeoutException,
        // ConnectException and UnknownHostException are all IOException subclasses, so they must
        // be checked before IOException, which would otherwise catch them.
        val errorPair: Pair<String, Int> = when (exception) {
            is SocketTimeoutException -> Pair("Connection error", 103)
            is ConnectException -> Pair("Please connect to the Internet", 103)
            is UnknownHostException -> Pair("Failed to resolve host MyID", 103)
            is IOException -> Pair("Network error. Please try again later", 103)
            else -> {
                // Only exceptions outside IOException are reported, tagged with logPath to show
                // which caller failed.
                try {
                    Sentry.captureException(Throwable("AuthRepository.$logPath.catch(): $exception"))
                } catch (throwable: Throwable) {
                    Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): ${throwable.message}"))
                }
                Pair("MyId internal error", 103)
            }
        }

        collector.emit(
            AuthResult.Error(
                exception = MyIdException(errorPair.first, errorPair.second),
            )
        )

        collector.emit(AuthResult.Done)
    }

    suspend fun <T> emitResponse(
        collector: FlowCollector<AuthResult<T>>,
        data: T,
        response: HttpResponse,
    ) {
        // Data, headers and the numeric status are wrapped into a single HttpResult, followed by
        // Done.
        collector.emit(
            AuthResult.ResultItem(
                HttpResult(
                    data = data,
                    headers = response.headers,
                    status = response.status.value
                )
            )
        )

        collector.emit(AuthResult.Done)
    }

    suspend fun <T> emitError(
        collector: FlowCollector<AuthResult<T>>,
        exception: MyIdException,
    ) {
        collector.emit(
            AuthResult.Error(
                exception = exception,
            )
        )

        collector.emit(AuthResult.Done)
    }

    suspend fun logError(
        response: HttpResponse,
    ) {
        // 307 responses are never reported.
        if (response.status.value != 307) {
            try {
                val statusCode = response.status.value
                // The description gets a leading space only when it is non-empty, giving "404 Not
                // Found <url>" or "404 <url>".
                val statusDescription = response.status.description.let { if (it.isEmpty()) "" else " $it" }
                val url = response.request.url
                val requestBody = response.request.content
                val responseBody = response.bodyAsText()

                val msg = "$statusCode$statusDescription $url" +
                        "\nRequest: $requestBody" +
                        "\nResponse: $responseBody"

                try {
                    Sentry.captureException(Throwable("Url: $msg"))
                } catch (throwable: Throwable) {
                    Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): ${throwable.message}"))
                }
            } catch (throwable: Throwable) {
                try {
                    Sentry.captureException(Throwable("AuthRepository.logError.catch(): $throwable"))
                } catch (sentryError: Throwable) {
                    Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): ${sentryError.message}"))
                }
            }
        }
    }
}
