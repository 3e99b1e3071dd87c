/*
 * Checks the string validators: birth dates in dd.MM.yyyy form, a minimum age of fourteen counted
 * from today, and identity numbers that are either a passport number or a PINFL.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationRulesTest {

    @Test
    fun birthDateNeedsARealCalendarDay() {
        // Leap days follow the century rule: 2000 allows 29 February, but 1900 and 2001 do not.
        // Day or month zero and slash separators are rejected.
        val cases = mapOf(
            "01.02.1990" to true, "30.04.1990" to true, "31.04.1990" to false,
            "29.02.2000" to true, "29.02.1900" to false, "29.02.2001" to false, "30.02.2000" to false,
            "00.01.2000" to false, "01.00.1990" to false, "01/02/1990" to false,
        )
        cases.forEach { (date, valid) -> assertEquals(date, valid, date.isValidBirthDate()) }
    }

    @Test
    fun personMustBeFourteen() {
        // Formats today minus the given years and days. A negative days value moves the date
        // forward, so ago(14, -1) is one day short of fourteen years.
        fun ago(years: Int, days: Int) = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(
            Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_MONTH, -days) }.time
        )
        assertEquals(true, ago(14, 0).isAtLeast14YearsOld())
        assertEquals(false, ago(14, -1).isAtLeast14YearsOld())
    }

    @Test
    fun idIsPassportNumberOrPinflWithCheckDigit() {
        val cases = mapOf(
            "AA1234567" to true, "AA123456" to false,
            "31503901234562" to true, "31503901234563" to false, "3150390123456" to false,
            "3150390123456A" to false, "" to false,
        )
        cases.forEach { (id, valid) -> assertEquals(id, valid, id.isValidId()) }
    }
}
