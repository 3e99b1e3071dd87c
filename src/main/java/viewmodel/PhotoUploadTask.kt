package viewmodel

import android.graphics.Bitmap
import android.util.Base64
import app.document.DetectionViewModel
import app.session.SessionState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts the session's client id and the captured photo (base64 JPEG, empty when there is none) into
 * the model and sends the job.
 */
internal fun PhotoUploadTask(viewModel: DetectionViewModel, bitmap: Bitmap?): suspend CoroutineScope.() -> Unit = {
    viewModel.sessionId = SessionState.sessionId
    viewModel.photoBase64 = withContext(Dispatchers.Default) {
        // Compression runs off the main thread; with no bitmap the result is "".
        bitmap?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 90, out)
            // NO_WRAP keeps the base64 on one line, without line breaks.
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.orEmpty()
    }
    viewModel.sendPhoto()
}
