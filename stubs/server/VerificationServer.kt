// Stands in for the verification server: takes face jobs for known persons and computes their results.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.imageio.ImageIO
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * POST api/v1/jobs takes a job and answers its job_id; GET api/v1/jobs/{id} answers 307 while the
 * job runs, then its result. Persons come from [personsFile] ("id,birth date" lines); more than
 * [maxFailures] failed results for one person inside [banSeconds] answer 429 with the "ttl" left.
 */
class VerificationServer(
    personsFile: File,
    private val banSeconds: Long = 300,
    private val maxFailures: Int = 3,
) {
    private val persons: Set<String> = personsFile.readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line -> line.split(",").joinToString("|") { it.trim() } }
        .toSet()
    private val jobs = ConcurrentHashMap<String, Future<JSONObject>>()
    private val failures = ConcurrentHashMap<String, MutableList<Long>>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "verification-jobs").apply { isDaemon = true } }
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1 ([port] 0 picks a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/$JOBS") { exchange ->
            try {
                val id = exchange.requestURI.path.removePrefix("/$JOBS").trim('/')
                when {
                    exchange.requestMethod == "POST" && id.isEmpty() -> submit(exchange)
                    exchange.requestMethod == "GET" && id.isNotEmpty() -> result(exchange, id)
                    else -> exchange.reply(404, JSONObject().put("error", "Not found"))
                }
            } catch (e: Throwable) {
                exchange.reply(500, JSONObject().put("error", "Internal error: ${e.message}"))
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        worker.shutdownNow()
    }

    private fun submit(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return exchange.reply(400, JSONObject().put("error", "Body is not a JSON object"))
        }
        val document = request.text("pass_data") ?: request.text("pinfl")
        val birthDate = request.text("birth_date")
        val threshold = request.optDouble("threshold", Double.NaN)
        val invalid = when {
            request.text("session_id") == null -> "session_id is required"
            document == null -> "pass_data or pinfl is required"
            birthDate == null || !birthDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> "birth_date must be yyyy-MM-dd"
            !(threshold > 0.0 && threshold <= 1.0) -> "threshold must be in (0, 1]"
            request.optJSONObject("photo_from_camera") == null -> "photo_from_camera is required"
            else -> null
        }
        if (invalid != null) {
            return exchange.reply(400, JSONObject().put("detail", JSONArray().put(JSONObject().put("msg", invalid))))
        }
        val person = "$document|$birthDate"
        if (person !in persons) return exchange.reply(400, JSONObject().put("error", "Person not found"))

        val now = System.currentTimeMillis()
        val recent = synchronized(failures) {
            failures[person]?.apply { removeAll { now - it >= banSeconds * 1000 } }?.toList().orEmpty()
        }
        if (recent.size >= maxFailures) {
            val ttl = (recent.first() + banSeconds * 1000 - now + 999) / 1000
            return exchange.reply(429, JSONObject().put("ttl", ttl))
        }

        val photo = request.getJSONObject("photo_from_camera").optString("front", "")
        val jobId = UUID.randomUUID().toString()
        jobs[jobId] = worker.submit<JSONObject> { evaluate(person, photo, threshold) }
        exchange.reply(200, JSONObject().put("job_id", jobId))
    }

    private fun result(exchange: HttpExchange, jobId: String) {
        val job = jobs[jobId] ?: return exchange.reply(404, JSONObject().put("error", "Job not found"))
        if (!job.isDone) return exchange.reply(307, JSONObject().put("status", "processing"))
        exchange.reply(200, job.get())
    }

    /** Fails a photo that does not decode or scores below [threshold]; any other gets a token and its score. */
    private fun evaluate(person: String, photo: String, threshold: Double): JSONObject {
        val image = try {
            ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(photo)))
        } catch (e: Exception) {
            null
        }
        if (image == null) return fail(person, BLUR_CODE, "The photo is blurred or unreadable")
        // Mirror similarity of the grey levels: 1.0 for a face-like symmetric picture, lower as halves differ.
        val stepX = maxOf(1, image.width / 64)
        val stepY = maxOf(1, image.height / 64)
        var difference = 0.0
        var count = 0
        for (y in 0 until image.height step stepY) for (x in 0 until image.width / 2 step stepX) {
            difference += abs(grey(image.getRGB(x, y)) - grey(image.getRGB(image.width - 1 - x, y)))
            count++
        }
        val comparison = Math.round((if (count == 0) 1.0 else 1.0 - difference / count / 255.0) * 10000) / 10000.0
        if (comparison < threshold) return fail(person, MISMATCH_CODE, "The face does not match the person")
        synchronized(failures) { failures.remove(person) }
        return JSONObject()
            .put("access_token", UUID.randomUUID().toString().replace("-", ""))
            .put("token_type", "Bearer")
            .put("comparison_value", comparison)
    }

    /** Counts a failed result toward the person's ban. */
    private fun fail(person: String, code: Int, note: String): JSONObject {
        synchronized(failures) { failures.getOrPut(person) { mutableListOf() }.add(System.currentTimeMillis()) }
        return JSONObject().put("result_code", code).put("result_note", note)
    }

    private fun grey(rgb: Int) = ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000.0

    private fun JSONObject.text(name: String) = (opt(name) as? String)?.trim()?.takeIf { it.isNotEmpty() }

    private fun HttpExchange.reply(status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        const val JOBS = "api/v1/jobs"
        const val BLUR_CODE = 20
        const val MISMATCH_CODE = 3
    }
}
