/*
 * Switches the face screen to an error advice view. It hides the face and loading layouts, sets
 * the title from the given message resource, fills three tips with icons, wires a retry button and
 * a support phone line, then shows the advice layout.
 */
package app.flow

import app.util.highlightSubstring
import app.util.hide
import app.util.setCompoundDrawables
import app.util.show
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.MyIdFaceDetection

/**
 * Retry goes back through the camera permission request.
 */
private fun onTryAgainClicked(detection: MyIdFaceDetection) {
    detection.requestCameraPermission()
}

/** Показывает экран советов с заголовком [messageRes], подсказками и кнопкой повтора. */
internal class ErrorAdviceRenderer(
    private val detection: MyIdFaceDetection,
    private val messageRes: Int,
) {
    suspend fun render() {
        detection.faceLayout.hide()
        detection.loadingLayout.hide()
        detection.adviceImage.setImageResource(R.drawable.myid_icon_error)
        detection.adviceTitle.setText(messageRes)
        detection.adviceDescription.show()

        detection.adviceFirst.setText(R.string.myid_advice_first)
        detection.adviceFirst.setCompoundDrawables(R.drawable.myid_icon_advice_first)
        detection.adviceSecond.setText(R.string.myid_advice_second)
        detection.adviceSecond.setCompoundDrawables(R.drawable.myid_icon_advice_second)
        detection.adviceSecond.show()
        detection.adviceThird.setText(R.string.myid_advice_third)
        detection.adviceThird.setCompoundDrawables(R.drawable.myid_icon_advice_third)

        detection.adviceButtonSecond.setText(R.string.myid_try_again)
        detection.adviceButtonSecond.setOnClickListener { onTryAgainClicked(detection) }
        // The support phone number is inserted into the message and highlighted inside it.
        detection.adviceCallMessage.highlightSubstring(
            detection.getString(R.string.myid_advice_call, detection.phoneNumber),
            detection.phoneNumber,
        )

        // The countdown timer is hidden here, and the layout is shown only after all its views are
        // filled.
        detection.adviceTimer.hide()
        detection.adviceLayout.show()
    }
}
