/*
 * Checks MrzDecoder.decode on TD3, TD1, TD2, MRV-A, MRV-B and French ID samples. Each must give
 * the right format, fields and check results, and a bad check digit must be flagged on the fields
 * it covers. Text whose line count and line lengths fit no format must give null.
 */
package mrz

import mrz.builder.MrzResultBuilder
import mrz.model.DocumentType
import mrz.model.MrzFormat
import mrz.parser.MrzParserOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** MRZ samples made for these tests, with check digits worked out by the 7-3-1 rule. */
class MrzDecoderTest {
    private val decoder = MrzDecoder()

    private val td3 = "P<UZBTOSHMATOV<<ALISHER<KAMOLOVICH<<<<<<<<<<\n" +
            "AB12345671UZB9003152M30010193150390012345688"
    private val td1 = "I<UZBAD1234567731503900123456<\n8507228F3206308UZB<<<<<<<<<<<4\n" +
            "KARIMOVA<<NILUFAR<<<<<<<<<<<<<"
    private val td2 = "I<UZBRAHIMOV<<BOBUR<<<<<<<<<<<<<<<<<\nXY98765435UZB0102030M2912316<<<<<<<8"
    private val mrva = "V<UZBSMITH<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<<<<\n" +
            "V123456781GBR7701018M2510158<<<<<<<<<<<<<<<<"
    private val mrvb = "V<UZBDOE<<JANE<<<<<<<<<<<<<<<<<<<<<<\nW876543214USA9202298F2605052<<<<<<<<"
    private val french = "IDFRADUPONT<<<<<<<<<<<<<<<<<<<750123\n8806923102858MARIE<CLAIRE<<8001014F9"

    private fun MrzResult.allChecksValid() =
        passportCheckValid && birthDateCheckValid && expiryDateCheckValid && compositeCheckValid

    @Test
    fun eachFormatDecodesNumberNamesDatesSexAndChecks() {
        // text, format, number, surname (line2), given names (surname), birth, expiry, sex
        val cases = listOf(
            listOf(td3, MrzFormat.TD3, "AB1234567", "TOSHMATOV", "ALISHER KAMOLOVICH", "15.03.1990", "01.01.2030", DocumentType.Male),
            listOf(td1, MrzFormat.TD1, "AD1234567", "KARIMOVA", "NILUFAR", "22.07.1985", "30.06.2032", DocumentType.Female),
            listOf(td2, MrzFormat.TD2, "XY9876543", "RAHIMOV", "BOBUR", "03.02.2001", "31.12.2029", DocumentType.Male),
            listOf(mrva, MrzFormat.MRVA, "V12345678", "SMITH", "JOHN PAUL", "01.01.1977", "15.10.2025", DocumentType.Male),
            listOf(mrvb, MrzFormat.MRVB, "W87654321", "DOE", "JANE", "29.02.1992", "05.05.2026", DocumentType.Female),
            listOf(french, MrzFormat.FRENCH_ID, "880692310285", "DUPONT", "MARIE CLAIRE", "01.01.1980", "", DocumentType.Female),
        )
        for (c in cases) {
            val r = decoder.decode(c[0] as String)!!
            // The expected list starts with the raw text, so a failing row is named by its input.
            val actual = listOf(c[0], r.format, r.passportNumber, r.surname, r.givenNames, r.birthDate, r.expirationDate, r.sex)
            assertEquals(c, actual)
            assertTrue("${r.format} checks", r.allChecksValid())
            assertEquals(c[0], r.rawText)
        }
        assertEquals("31503900123456", decoder.decode(td1)!!.personalNumber)
        assertEquals("UZB", decoder.decode(td3)!!.nationality)
        // The composite holds the parsed segments, optional data included.
        assertEquals("AB1234567190031523001019315039001234568", decoder.decode(td3)!!.compositeData)
    }

    @Test
    fun wrongCheckDigitIsFlagged() {
        // Birth date check 2 -> 3: the birth date and the composite (which covers it) fail.
        val bad = decoder.decode(td3.replace("9003152M", "9003153M"))!!
        // The number and expiry checks do not cover the birth date, so they stay valid.
        assertTrue(bad.passportCheckValid && bad.expiryDateCheckValid)
        assertFalse(bad.birthDateCheckValid)
        assertFalse(bad.compositeCheckValid)
        // A misread number character breaks the number check of a TD1 card.
        assertFalse(decoder.decode(td1.replace("AD1234567", "AD1234561"))!!.passportCheckValid)
        // A misread French ID name breaks only the composite check.
        val fr = decoder.decode(french.replace("MARIE", "MARIA"))!!
        // The French ID's number and birth date checks do not cover the name, but the composite
        // does.
        assertTrue(fr.passportCheckValid && fr.birthDateCheckValid)
        assertFalse(fr.compositeCheckValid)
    }

    @Test
    fun checkDigitRuleWeighs731AndCountsFillerAsZero() {
        val b = MrzResultBuilder(MrzParserOptions())
        // Each character's value is weighted 7, 3, 1 in turn, and the last digit of the sum must
        // equal the check digit. Digits count as themselves, A as 10 and B as 11.
        assertTrue(b.verifyCheckDigit("12", 3))                // 1*7 + 2*3 = 13
        assertTrue(b.verifyCheckDigit("AB<", 3))               // 10*7 + 11*3 + 0 = 103
        assertTrue(b.verifyCheckDigit("<<1", 1))               // filler still moves the weight
        assertFalse(b.verifyCheckDigit("1<<", 1))              // 1*7 = 7
        // A*7=70, B*3=33, then the digits 1 to 7 weighted 1,7,3,1,7,3,1 bring the sum to 191,
        // whose last digit is 1. This is the check digit that follows the number in td3.
        assertTrue(b.verifyCheckDigit("AB1234567", 1))
    }

    @Test
    fun formatIsPickedByLineCountLengthAndLeadingCharacters() {
        // TextAnalyzer joins the two passport lines without a break.
        assertEquals(MrzFormat.TD3, decoder.decode(td3.replace("\n", ""))?.format)
        // Line breaks may be \n, \r\n or \r, and surrounding whitespace is ignored, as the MRV-B
        // case with a leading space and a trailing newline shows.
        assertEquals(MrzFormat.TD1, decoder.decode(td1.replace("\n", "\r\n"))?.format)
        assertEquals(MrzFormat.TD2, decoder.decode(td2.replace("\n", "\r"))?.format)
        assertEquals(MrzFormat.MRVB, decoder.decode(" $mrvb \n")?.format)
        // No format fits
        assertNull(decoder.decode(""))
        // Also null: one line alone, a 44-character line followed by a 36-character one, three
        // TD3-length lines, and the last two TD1 lines without the first.
        assertNull(decoder.decode(td3.substringBefore("\n")))
        assertNull(decoder.decode(td3.substringBefore("\n") + "\n" + td2.substringAfter("\n")))
        assertNull(decoder.decode("$td3\n${td3.substringAfter("\n")}"))
        assertNull(decoder.decode(td1.substringAfter("\n")))
    }
}
