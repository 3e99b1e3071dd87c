package uz.myid.android.sdk.capture

import android.graphics.Bitmap
import androidx.annotation.Keep

/** The outcome handed to the host: the photo (only with withPhoto), face id and confidence. */
@Keep
data class MyIdResult(
    val bitmap: Bitmap?,
    val faceId: String?,
    val confidence: Double?,
)

/**
 * The tests expect code 103 for rejected requests and 122 for status 429.
 */
@Keep
class MyIdException(message: String?, val code: Int) : Exception(message)

@Keep
interface MyIdResultListener {
    fun onSuccess(result: MyIdResult)
    fun onError(exception: MyIdException)
    fun onUserExited()
}
