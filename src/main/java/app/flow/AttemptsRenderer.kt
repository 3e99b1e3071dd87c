package app.flow

import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Shows the progress message [messageRes] on the loading screen. */
internal class AttemptsRenderer(private val detection: MyIdFaceDetection, private val messageRes: Int) {
    /**
     * It sets view text, so it is called on the main thread.
     */
    suspend fun render() {
        detection.loadingMessage.setText(messageRes)
    }
}
