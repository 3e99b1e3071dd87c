package app.flow

import app.auth.AuthResult
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Hands a failed verification to the screen's error routing. */
internal fun error(detection: MyIdFaceDetection): (AuthResult.Error) -> Unit = {
    detection.handleCaptureError(it.exception)
}
