package uz.myid.android.sdk.data.model

/** A job result: an access token on success, or a result code with its note. */
data class AccessTokenResponse(
    val accessToken: String?,
    val tokenType: String?,
    val comparisonValue: Double,
    val resultNote: String?,
    val resultCode: Int?,
)
