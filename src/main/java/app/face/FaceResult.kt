package app.face

/** What a successful verification returns: the face id (the access token) and the confidence. */
data class FaceResult(val faceId: String?, val confidence: Double?)
