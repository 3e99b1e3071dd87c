package app.flow

import app.input.InputFormatListener
import app.util.isValidPinfl
import uz.myid.android.sdk.presentation.MyIdAuth

/**
 * Слушатель поля ПИНФЛ/паспорта. Сбрасывает ошибку поля и обновляет цвета полей.
 * Если значение изменилось, по завершении ввода фокус переходит на поле даты,
 * а для корректного ПИНФЛ подставляется дата рождения, разобранная из введённого номера
 * (век определяется первой цифрой).
 */
internal class BirthDateInputListener(private val auth: MyIdAuth) : InputFormatListener {
    override fun onValueChanged(complete: Boolean, extractedValue: String, formattedValue: String) {
        auth.passportInput.setError(null)
        auth.updateInputColor(auth.passportInput)
        auth.updateInputColor(auth.dateInput)

        // Runs only when the value really changed, so repeated events with the same text don't
        // move focus again or overwrite a date the user edited.
        if (formattedValue != auth.passportNumber) {
            if (complete) auth.dateInput.requestFocus()
            if (isValidPinfl(formattedValue)) {
                auth.dateInput.setText(runCatching {
                    // Reads the new value: the stored number still holds the previous one here.
                    val pinfl = formattedValue
                    // An unknown first digit gives an empty century and a two-digit year.
                    val century = when (pinfl.first()) {
                        '1', '2' -> "18"
                        '3', '4' -> "19"
                        '5', '6' -> "20"
                        else -> ""
                    }
                    // Example: "31503901234567" gives day "15", month "03", year "19"+"90", so
                    // "15.03.1990".
                    val day = pinfl.substring(1, 3)
                    val month = pinfl.substring(3, 5)
                    val year = century + pinfl.substring(5, 7)
                    "$day.$month.$year"
                }.getOrDefault(""))
            }
        }
        // Stored last so the comparison above always sees the previous value.
        auth.passportNumber = formattedValue
    }
}
