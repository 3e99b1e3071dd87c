package model

import io.ktor.http.Headers

/** A parsed 2xx (or 307) response body with its headers and status. */
data class HttpResult<T>(val data: T, val headers: Headers, val status: Int)
