package app.flow

import app.face.FaceResult
import app.auth.AuthResult
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Передаёт полученный результат распознавания лица в активити. */
internal fun success(detection: MyIdFaceDetection): (AuthResult.ResultItem<*>) -> Unit = {
    val result = it.payload.data as FaceResult
    detection.finishWithFace(result)
}
