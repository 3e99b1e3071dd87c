/*
 * Reads a three-row TD1 machine-readable zone into an MrzResult. parse slices fixed inclusive
 * column ranges, taken from the companion constants, out of the first two rows and passes them to
 * an MrzResultBuilder. It then splits the whole third row into surname and given names, attaches
 * the rows joined by newlines as raw text, and builds the result. Each check digit comes from
 * toIntInRange, which yields 0 when the character is not a number.
 */
package formats

import app.text.parse.splitAtDoubleAngle
import app.text.parse.toIntInRange
import mrz.builder.MrzResultBuilder
import mrz.parser.MrzParser
import mrz.parser.MrzParserOptions
import mrz.MrzResult
import mrz.model.DateParser
import mrz.model.DocumentType
import mrz.model.MrzFormat

/**
 * Parser for the TD1 format.
 */
public class Td1RecordParser : MrzParser {

    /**
     * Parse text records.
     */
    override fun parse(lines: List<String>, opt: MrzParserOptions): MrzResult {
        val line1 = lines[0]
        val line2 = lines[1]
        // lines must hold at least three rows, or indexing throws IndexOutOfBoundsException.
        val line3 = lines[2]

        return MrzResultBuilder(opt).apply {
            format = MrzFormat.TD1

            // First MRZ row
            documentCode = DateParser.parse(line1.substring(typeCodeRange))
            setIssuingState(line1.substring(issuingStateRange))
            setPassportNumber(line1.substring(documentNumberRange))
            passportCheckDigit = line1.toIntInRange(documentNumberCheckRange)
            setPersonalNumber(line1.substring(personalNumberRange))

            // Second MRZ row
            setBirthDate(line2.substring(birthDateRange))
            birthDateCheckDigit = line2.toIntInRange(birthDateCheckRange)
            // Reads index 7, between birthDateCheckRange (6) and expiryDateRange (8..13).
            val sex = when (line2[7]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setSex(sex)
            setExpiryDate(line2.substring(expiryDateRange))
            expiryCheckDigit = line2.toIntInRange(expiryDateCheckRange)
            setNationality(line2.substring(nationalityRange))
            personalNumber2 = line2.substring(personalNumber2Range)
            // The four segments are concatenated with no separator: 25 + 7 + 7 + 11 characters, so
            // the composite string is 50 characters long.
            setCompositeData(
                compositeRanges.joinToString(separator = "") { (rowIndex, range) ->
                    lines[rowIndex].substring(range)
                }
            )
            // The composite check sits at index 29 of the second row, so a '<' filler there gives
            // 0.
            compositeCheckDigit = line2.toIntInRange(compositeCheckRange)
        }
            .also {
                // Last MRZ row
                val (surname, givenNames) = line3.splitAtDoubleAngle(0 until line3.length)
                // For a third row "SMITH<<JOHN<PAUL", the split gives "SMITH" and "JOHN<PAUL",
                // which collapseSpaces turns into "JOHN PAUL".
                it.setSurname(surname)
                it.setGivenNames(givenNames)
            }
            // raw text read by the scan
            .setRawText(lines.joinToString(separator = "\n"))
            .toResult()
    }

    /**
     * All ranges are inclusive. line1 needs at least 30 characters (segment 5..29), and line2
     * needs at least 30 (compositeCheckRange 29).
     */
    companion object {

        private val typeCodeRange = IntRange(0, 1)
        private val issuingStateRange = IntRange(2, 4)
        /**
         * Indexes 5..13 hold the nine-character document number on the first row.
         */
        private val documentNumberRange = IntRange(5, 14 - 1)
        private val documentNumberCheckRange = IntRange(14, 14)
        private val personalNumberRange = IntRange(15, 30 - 1)
        private val birthDateRange = IntRange(0, 6 - 1)
        private val birthDateCheckRange = IntRange(6, 6)
        private val expiryDateRange = IntRange(8, 14 - 1)
        /**
         * This shares index 14 with documentNumberCheckRange but reads the second row, not the
         * first.
         */
        private val expiryDateCheckRange = IntRange(14, 14)
        private val nationalityRange = IntRange(15, 18 - 1)
        private val personalNumber2Range = IntRange(18, 29 - 1)
        private val compositeCheckRange = IntRange(29, 29)

        // composite data made of several segments (row index to range)
        private val compositeRanges = listOf(
            0 to (5..29),
            1 to (0..6),
            1 to (8..14),
            1 to (18..28)
        )

    }
}
