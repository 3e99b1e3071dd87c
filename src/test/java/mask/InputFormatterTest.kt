/*
 * Checks InputFormatter.attach on an EditText. Among several masks, the best fitting one formats
 * the text and fixed characters are inserted. The listener reports whether the mask is complete,
 * along with the extracted and formatted values.
 */
package mask

import android.widget.EditText
import app.input.InputFormatListener
import matching.MatchType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputFormatterTest {
    /**
     * Each listener call, recorded as (complete, extracted value, formatted value).
     */
    private val calls = mutableListOf<Triple<Boolean, String, String>>()

    private fun field(primary: String, vararg others: String) =
        EditText(RuntimeEnvironment.getApplication()).also {
            InputFormatter.attach(it, primary, others.toList(), MatchType.WHOLE_STRING,
                object : InputFormatListener {
                    override fun onValueChanged(complete: Boolean, extractedValue: String, formattedValue: String) {
                        calls += Triple(complete, extractedValue, formattedValue)
                    }
                })
        }

    /**
     * Sets the text and requires exactly one listener call for the edit, with the field then
     * showing the formatted value the listener got.
     */
    private fun EditText.enter(text: String): Triple<Boolean, String, String> {
        calls.clear()
        setText(text)
        assertEquals(1, calls.size)
        assertEquals(calls.single().third, this.text.toString())
        return calls.single()
    }

    @Test
    fun bestMatchingMaskWins() {
        // Two masks: two letters and seven digits, or fourteen digits.
        val f = field("[AA][0000000]", "[000][000][000][000][00]")
        assertEquals(Triple(true, "AA1234567", "AA1234567"), f.enter("AA1234567"))
        assertEquals(Triple(true, "31503901234562", "31503901234562"), f.enter("31503901234562"))
        assertEquals(Triple(false, "AA12", "AA12"), f.enter("AA12"))
        // Characters the winning mask can't take are dropped.
        assertEquals(Triple(true, "AA1234567", "AA1234567"), f.enter("AA12345678"))
    }

    @Test
    fun fixedCharactersAreInsertedAndKept() {
        val f = field("[00]{.}[00]{.}[0000]")
        // Four digits fill the day and month, and no dot is added after the month until year
        // digits follow. A dot typed after the day is kept, as in 01.
        assertEquals(Triple(false, "01.02", "01.02"), f.enter("0102"))
        assertEquals(Triple(true, "01.02.1990", "01.02.1990"), f.enter("01021990"))
        assertEquals(Triple(true, "01.02.1990", "01.02.1990"), f.enter("01.02.1990"))
        assertEquals(Triple(false, "01.", "01."), f.enter("01."))
        assertEquals(Triple(false, "", ""), f.enter(""))
    }
}
