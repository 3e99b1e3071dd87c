package app.flow

import app.face.FaceResult
import app.auth.AuthResult
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/** Разбирает очередной результат распознавания лица: загрузка, успех или ошибка. */
internal class FaceResultCollector(private val detection: MyIdFaceDetection) {
    suspend fun emit(state: AuthResult<FaceResult>) {
        // Each handler runs only for its matching state. The loading handler switches to Main
        // itself.
        state.onSendingState(loading(detection))
            .onSuccess(success(detection))
            .onError(error(detection))
    }
}
