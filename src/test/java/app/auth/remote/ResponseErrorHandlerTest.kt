/*
 * Checks how server replies and network failures become UI states, using a real HTTP client
 * against an in-process server on the loopback address. Each test queues the replies first and
 * then runs a job call to completion. It then reads the view model's uiState and compares the
 * error's message and code, or the result's payload.
 */
package app.auth.remote

import app.auth.AuthResult
import app.document.DetectionViewModel
import app.document.StartLoadingJob
import app.document.SubmitJobWorker
import app.face.FaceResult
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import network.HttpConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.model.JobRequest

/** The server calls' response handling, against a local server that answers the statuses queued here. */
@RunWith(RobolectricTestRunner::class)
class ResponseErrorHandlerTest {
    /**
     * Replies are given out in the order they were queued, one per request. The lock is needed
     * because the server handler runs on the server's own thread.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()
    private lateinit var server: HttpServer
    private lateinit var viewModel: DetectionViewModel

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = synchronized(replies) { replies.removeFirst() }
                val bytes = body.toByteArray()
                // With the JDK server, a length of -1 sends no body at all. Replies with an empty
                // body are sent that way.
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Points HttpConfig.baseUrl at this server. tearDown clears the property so the default
        // address applies again.
        System.setProperty(HttpConfig.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        viewModel = DetectionViewModel(ResponseErrorHandler(HttpClient(Android, HttpConfig)))
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty(HttpConfig.BASE_URL_PROPERTY)
    }

    private fun submitError(status: Int, body: String): MyIdException {
        replies.add(status to body)
        val job = JobRequest(
            null, null, "", JobRequest.PhotoFromCamera(""),
            JobRequest.Device("d", JobRequest.Device.DeviceInfo("m", "f", "1")), 0.5f, "s", null
        )
        // runBlocking returns only after the worker finishes, so uiState already holds its final
        // state. A state that is not an Error fails the test through the cast.
        runBlocking { SubmitJobWorker(viewModel, job) }
        return (viewModel.uiState.value as AuthResult.Error).exception
    }

    private fun assertError(message: String, code: Int, error: MyIdException) {
        assertEquals(message to code, error.message to error.code)
    }

    @Test
    fun clientErrorsChooseTheirMessage() {
        // An "error" field wins over "detail", and the first detail message is used. An empty
        // detail list or an empty body gives "Invalid request", and a non-JSON body is used as it
        // is.
        assertError("x", 103, submitError(400, """{"error":"x","detail":[{"msg":"m"}]}"""))
        assertError("bad date", 103, submitError(422, """{"detail":[{"msg":"bad date"},{"msg":"y"}]}"""))
        assertError("Invalid request", 103, submitError(400, """{"detail":[]}"""))
        assertError("plain text", 103, submitError(404, "plain text"))
        assertError("Invalid request", 103, submitError(400, ""))
    }

    @Test
    fun tooManyRequestsBecomesBanWithTtl() {
        // A 429 reply gives code 122 with the ttl as its message. A ttl of 0 falls back to
        // "Invalid request".
        assertError("42", 122, submitError(429, """{"ttl":42}"""))
        assertError("Invalid request", 122, submitError(429, """{"ttl":0}"""))
        assertError("slow down", 122, submitError(429, "slow down"))
    }

    @Test
    fun redirectsAndServerErrorsGoThroughErrorMapper() {
        assertError("db down", 103, submitError(500, """{"error":"db down"}"""))
        // A 5xx reply whose body is not JSON gives the generic server-error message. The 302 reply
        // shows that other redirects are not followed and are treated as errors.
        assertError("Server error. Please try again later", 103, submitError(502, "<html>bad gateway</html>"))
        assertError("moved", 103, submitError(302, """{"message":"moved"}"""))
    }

    @Test
    fun resultIsFetchedAgainAfter307AndMapped() {
        // Because redirects are not followed, the 307 reply comes back to the job loader, which
        // asks again and takes the queued 200. Its result_code 20 and result_note become the
        // error's code and message.
        replies.addAll(listOf(307 to """{"status":"processing"}""", 200 to """{"result_code":20,"result_note":"blurred"}"""))
        runBlocking { StartLoadingJob(viewModel, "j1") }
        assertError("blurred", 20, (viewModel.uiState.value as AuthResult.Error).exception)

        replies.add(200 to """{"access_token":"t1","token_type":"Bearer","comparison_value":0.87}""")
        runBlocking { StartLoadingJob(viewModel, "j1") }
        assertEquals(FaceResult("t1", 0.87), (viewModel.uiState.value as AuthResult.ResultItem).payload.data)

        replies.add(404 to """{"error":"Job not found"}""")
        runBlocking { StartLoadingJob(viewModel, "j1") }
        assertError("Job not found", 103, (viewModel.uiState.value as AuthResult.Error).exception)
    }

    @Test
    fun networkFailuresAreMapped() {
        // Maps each exception straight through the handler into a flow. The first emission must be
        // an Error with the listed message, and the last must be Done.
        val handler = viewModel.repository
        fun map(e: Throwable) = runBlocking {
            flow<AuthResult<Unit>> { handler.mapException(this, "test", e) }.toList()
        }
        assertEquals(
            listOf("Connection error", "Please connect to the Internet", "Failed to resolve host MyID",
                "Network error. Please try again later", "MyId internal error"),
            listOf(SocketTimeoutException(), ConnectException(), UnknownHostException(), IOException(), IllegalStateException())
                .map { e -> map(e).also { assertEquals(AuthResult.Done, it.last()) }.first() }
                .map { (it as AuthResult.Error).exception.message }
        )
    }
}
