package app.auth

import io.ktor.client.statement.HttpResponse
import uz.myid.android.sdk.capture.MyIdException

/** State of one server call: loading, a result, an error, and Done after each of the last two. */
sealed class AuthResult<out T> {
    data class ResultItem<T>(val payload: model.HttpResult<T>) : AuthResult<T>()
    data class Error(val exception: MyIdException) : AuthResult<Nothing>()
    object Loading : AuthResult<Nothing>()
    object Done : AuthResult<Nothing>()

    /**
     * Each handler acts only on its own state and returns the same object, so they chain; Done
     * matches none of them.
     */
    fun onSendingState(action: (Loading) -> Unit): AuthResult<T> = also { if (it is Loading) action(it) }

    fun onSuccess(action: (ResultItem<@UnsafeVariance T>) -> Unit): AuthResult<T> = also { if (it is ResultItem) action(it) }

    fun onError(action: (Error) -> Unit): AuthResult<T> = also { if (it is Error) action(it) }
}

/** A 3xx-5xx response with the error it was mapped to. */
data class ApiResponse(val error: MyIdException, val response: HttpResponse)
