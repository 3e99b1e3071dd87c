/*
 * Validates and formats user-entered identity data: dd.mm.yyyy birth dates checked for shape,
 * calendar validity and an age of at least 14, passport numbers, 14-digit PINFL codes with a
 * weighted check digit, JSON text, and second counts with localized unit words. Most validators
 * catch exceptions and return false. isAtLeast14YearsOld does not, and expects a string that
 * already passed isValidBirthDate.
 */
package app.util

import android.content.Context
import android.text.TextUtils
import java.util.Calendar
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uz.myid.android.sdk.R

fun String?.nullIfEmpty(): String? =
    if(this.isNullOrEmpty()) null else this


fun String?.isValidBirthDate(): Boolean {
    if (this == null) {
        return false
    }
    try {
        // Day 01–31 and month 01–12, each exactly two digits, and a year from 1800 to 2099.
        val mask = "^(0[1-9]|1[0-9]|2[0-9]|3[0-1])/(0[1-9]|1[0-2])/(18[0-9][0-9]|19[0-9][0-9]|20[0-9][0-9])\$"
        val p = Pattern.compile(mask)
        val m = p.matcher(this.replace(".", "/"))
        if (m.matches()) {
            m.reset()
            if (m.find()) {
                val birthDate = this
                val birthDateParse =
                    birthDate.split(".")
                val nDay = birthDateParse[0]
                val nMonth = birthDateParse[1]
                val nYear = birthDateParse[2]
                // The pattern still lets impossible days through; 31 in a 30-day month is refused
                // here, and February is checked next.
                if (isInvalid31DayMonth(nDay, nMonth)) {
                    return false
                }
                val isFebruary = nMonth == "2" || nMonth == "02"
                if (isFebruary) {
                    val y = nYear.toInt()
                    // Gregorian rule: 2000 is leap (divisible by 400), 1900 is not (divisible by
                    // 100 only), 2024 is.
                    val isLeapYear = y % 4 == 0 && y % 100 != 0 || y % 400 == 0
                    if (isLeapYear) {
                        // In a leap year only 30 and 31 are refused, so 29.02.2024 passes;
                        // otherwise 29 is refused as well and the code falls through to false.
                        if (nDay != "30" && nDay != "31") {
                            return true
                        }
                    } else {
                        if (nDay != "29" && nDay != "30" && nDay != "31") {
                            return true
                        }
                    }
                } else {
                    return true
                }
            }
        }
    } catch (ignore: Throwable) {
    }
    return false
}

/**
 * Checks if a date is an invalid date on the 31st of a month with only 30 days.
 * @param nDay the day of the date
 * @param nMonth the month of the date
 * @return true if the date is an invalid day, month combination
 */
fun isInvalid31DayMonth(nDay: String, nMonth: String): Boolean {
    return nDay == "31" && (nMonth == "4" || nMonth == "6" || nMonth == "9" || nMonth == "11" || nMonth == "04" || nMonth == "06" || nMonth == "09")
}

fun String.isAtLeast14YearsOld(): Boolean {
    val birthDateParse =
        this.split(".")
    val day = birthDateParse[0].toInt()
    val month = birthDateParse[1].toInt()
    val year = birthDateParse[2].toInt()
    val today = Calendar.getInstance()
    // Calendar months are 0-based, so the 1-based input month is lowered by one.
    val birthdate = Calendar.getInstance().apply {
        set(year, month - 1, day)
    }
    // Example: birth month index 7, day 15 and today month index 2, day 10 give 210 < 715, so a
    // 14-year difference drops to 13 and the check fails.
    var diff: Int = today.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR)
    // The birthday is reached once today's month and day are not before the birth month and day.
    if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) <
        birthdate.get(Calendar.MONTH) * 100 + birthdate.get(Calendar.DAY_OF_MONTH)) {
        diff--
    }

    return diff >= 14
}

fun String.isValidId(): Boolean {
    return try {
        isValidPassportNumber() || isValidPinfl(this)
    } catch (ignore: Throwable) {
        false
    }

}


fun String.isValidPassportNumber(): Boolean {
    return try {
        // Two Latin letters then seven digits over the whole string, e.g. AB1234567; lowercase
        // letters pass too.
        val pattern = Pattern.compile("[a-zA-Z]{2}[0-9]{7}")
        pattern.matcher(this).matches()
    } catch (ignore: Throwable) {
        false
    }
}


fun isValidPinfl(pinfl: String?): Boolean {
    // Weights for the first 13 digits; the 14th digit is compared with the check value.
    val coefficients = intArrayOf(7, 3, 1, 7, 3, 1, 7, 3, 1, 7, 3, 1, 7)
    var valid = false
    if (pinfl == null || pinfl.isEmpty()) {
        return false
    }
    if (!TextUtils.isDigitsOnly(pinfl)) {
        return false
    }
    if (pinfl.length != 14) {
        return false
    }
    try {
        var sum = 0
        for (i in coefficients.indices) {
            val digit = pinfl[i].digitToInt()
            sum += coefficients[i] * digit
        }
        // Check value is the weighted sum mod 10; e.g. for 1234567890123 the sum is 173, so
        // 12345678901233 is valid.
        val control: Int = sum % 10
        if (pinfl[13].digitToInt() == control) {
            valid = true
        }
    } catch (ignore: Throwable) {
    }
    return valid
}

/**
 * Tries a JSON object, then an array; a bare number, string or literal is reported as invalid.
 */
fun isValidJson(json: String?): Boolean {
    return try {
        JSONObject(json ?: "")
        true
    } catch (ex: JSONException) {
        try {
            JSONArray(json)
            true
        } catch (ex2: JSONException) {
            false
        }
    }
}

/**
 * duration is in seconds; each non-zero unit is zero-padded, singular only for exactly 1, and
 * followed by a space. Example: 3725 gives "01 <hour> 02 <minutes> 05 <seconds> ", and 0 gives an
 * empty string.
 */
fun Context.formatDuration(duration: Long): String {
    val hours: Long = duration / 3600
    val minutes: Long = ((duration % 3600) / 60)
    val seconds: Long = duration % 60
    var hoursString = ""
    var minutesString = ""
    var secondsString = ""
    if (hours == 1L) {
        hoursString = zeroPad(hours) + " " + getString(R.string.myid_hour) + " "
    } else if (hours > 1L) {
        hoursString = zeroPad(hours) + " " + getString(R.string.myid_hours) + " "
    }
    if (minutes == 1L) {
        minutesString = zeroPad(minutes) + " " + getString(R.string.myid_minute) + " "
    } else if (minutes > 1L) {
        minutesString = zeroPad(minutes) + " " + getString(R.string.myid_minutes) + " "
    }
    if (seconds == 1L) {
        secondsString = zeroPad(seconds) + " " + getString(R.string.myid_second) + " "
    } else if (seconds > 1L) {
        secondsString = zeroPad(seconds) + " " + getString(R.string.myid_seconds) + " "
    }
    return hoursString + minutesString + secondsString
}


/**
 * Pads to at least two digits; 100 stays "100".
 */
fun zeroPad(value: Long): String {
    return if (value >= 10) {
        "$value"
    } else {
        "0$value"
    }
}
