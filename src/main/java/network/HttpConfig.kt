package network

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.android.AndroidEngineConfig
import io.ktor.client.plugins.defaultRequest

/**
 * The HTTP client's configuration. The server address is the setting [BASE_URL_PROPERTY]; without
 * it requests go to this machine. Redirects are not followed: a 307 carries data for the caller.
 */
object HttpConfig : (HttpClientConfig<AndroidEngineConfig>) -> Unit {
    const val BASE_URL_PROPERTY = "myid.base.url"
    private const val LOCAL_URL = "http://127.0.0.1:8090/"

    /**
     * Read anew on each access, so a property set at runtime changes later requests.
     */
    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: LOCAL_URL

    override fun invoke(config: HttpClientConfig<AndroidEngineConfig>) = with(config) {
        // Non-2xx responses don't throw; the caller reads status and body itself.
        expectSuccess = false
        followRedirects = false
        engine {
            // Both values are milliseconds: 30 s to connect, 60 s between reads.
            connectTimeout = 30_000
            socketTimeout = 60_000
        }
        defaultRequest { url(baseUrl) }
    }
}
