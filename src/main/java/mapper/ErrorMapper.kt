package mapper

import app.util.isValidJson
import org.json.JSONObject
import uz.myid.android.sdk.capture.MyIdException

/** Turns the body of a 3xx or 5xx response into the error the caller sees. */
object ErrorMapper {
    fun map(body: String): MyIdException {
        // A JSON "error", "message" or string "detail" is shown as is; any other body gets the
        // generic server message.
        val message = try {
            if (body.isNotEmpty() && isValidJson(body)) {
                val json = JSONObject(body)
                // The first non-empty string wins, in this order: for {"error":"","message":"x"}
                // the message is "x".
                listOf("error", "message", "detail")
                    .firstNotNullOfOrNull { (json.opt(it) as? String)?.takeIf(String::isNotEmpty) }
            } else null
        } catch (e: Throwable) {
            // A body that fails to parse gets the generic message.
            null
        }
        return MyIdException(message ?: "Server error. Please try again later", 103)
    }
}
