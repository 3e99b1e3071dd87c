package app.flow

import app.input.InputFormatListener
import uz.myid.android.sdk.presentation.MyIdAuth

/** Слушатель поля даты рождения: сбрасывает ошибку поля, обновляет цвета полей и запоминает введённую дату. */
internal class InputClearingListener(private val auth: MyIdAuth) : InputFormatListener {
    override fun onValueChanged(complete: Boolean, extractedValue: String, formattedValue: String) {
        auth.dateInput.setError()
        auth.updateInputColor(auth.passportInput)
        auth.updateInputColor(auth.dateInput)
        // Keeps the formatted text, with mask separators, rather than the extracted digits.
        auth.dateOfBirth = formattedValue
    }
}
