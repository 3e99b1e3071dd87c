package uz.myid.android.sdk.data.model

/** One verification job as the face screen sends it: images, the photo, the device and the session. */
data class JobRequest(
    val frontImages: String?,
    val backImages: String?,
    val countryCode: String,
    val photo: PhotoFromCamera,
    val device: Device,
    val threshold: Float,
    val sessionId: String,
    val recognized: String?,
) {
    /** The captured face photo (base64 JPEG, empty when there was no photo). */
    data class PhotoFromCamera(val front: String)

    /**
     * deviceToken may be null, while info is always required.
     */
    data class Device(val deviceToken: String?, val info: DeviceInfo) {
        /**
         * All three values are plain strings; the tests send "1" as appVersion.
         */
        data class DeviceInfo(val model: String, val manufacturer: String, val appVersion: String)
    }
}
