/*
 * Reads the HTTP response body as text, builds an AccessTokenResponse from a JSON payload, and
 * passes it with the raw response to emitResponse on the given collector. A null or empty body, a
 * body that isValidJson rejects, or a JSONException during parsing all give null instead of a
 * response object.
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
import uz.myid.android.sdk.data.model.AccessTokenResponse

internal suspend fun ResponseErrorHandler.parseAccessToken(
    collector: FlowCollector<AuthResult<AccessTokenResponse?>>, response: HttpResponse
) {
    val body = response.bodyAsText()
    val parsedResponse = try {
        if (body.isNullOrEmpty() || !isValidJson(body)) null else {
            val jResponse = JSONObject(body)
            val accessToken = jResponse.optString("access_token", "")
            val tokenType = jResponse.optString("token_type", "")
            val comparisonValue = jResponse.optDouble("comparison_value", 0.0)
            val resultNote = jResponse.optString("result_note", "")
            // Missing fields take these defaults. A result_code of 0 is treated as absent, so
            // {"result_code":0} and a missing code both give null, while 5 stays 5.
            val resultCode = jResponse.optInt("result_code", 0)

            AccessTokenResponse(
                accessToken.nullIfEmpty(),
                tokenType.nullIfEmpty(),
                comparisonValue,
                resultNote.nullIfEmpty(),
                if (resultCode == 0) null else resultCode
            )
        }
    } catch (_: JSONException) {
        null
    }

    emitResponse(collector, parsedResponse, response)
}
