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
 * Parser for the TD3 format.
 */
public class Td3RecordParser : MrzParser {

    /**
     * Parse text records.
     */
    override fun parse(lines: List<String>, opt: MrzParserOptions): MrzResult {
        // Needs at least two lines, or this throws IndexOutOfBoundsException.
        val line1 = lines[0]
        val line2 = lines[1]

        return MrzResultBuilder(opt).apply {
            format = MrzFormat.TD3

            // First MRZ row
            documentCode = DateParser.parse(line1.substring(typeCodeRange))
            setIssuingState(line1.substring(issuingStateRange))

            // Second MRZ row
            setPassportNumber(line2.substring(documentNumberRange))
            // A non-digit check character gives 0 rather than failing.
            passportCheckDigit = line2.toIntInRange(documentNumberCheckRange)
            setPersonalNumber(line2.substring(personalNumberRange))
            setBirthDate(line2.substring(birthDateRange))
            birthDateCheckDigit = line2.toIntInRange(birthDateCheckRange)
            // Reads index 20, between birthDateCheckRange (19) and expiryDateRange (21..26).
            val sex = when (line2[20]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setSex(sex)
            setExpiryDate(line2.substring(expiryDateRange))
            expiryCheckDigit = line2.toIntInRange(expiryDateCheckRange)
            setNationality(line2.substring(nationalityRange))
            // Segments are joined in list order. Their lengths are 10 + 7 + 22, so 39 characters,
            // all taken from the second line.
            setCompositeData(
                compositeRanges.joinToString(separator = "") { (rowIndex, range) ->
                    lines[rowIndex].substring(range)
                }
            )
            compositeCheckDigit = line2.toIntInRange(compositeCheckRange)
        }
            .also {
                // name parts from the first MRZ row
                val (surname, givenNames) = line1.splitAtDoubleAngle(nameRange)
                it.setSurname(surname)
                it.setGivenNames(givenNames)
            }
            // raw text read by the scan
            .setRawText(lines.joinToString(separator = "\n"))
            .toResult()
    }

    /**
     * All ranges are inclusive. Both lines need at least 44 characters, since nameRange and
     * compositeCheckRange reach index 43. A shorter line makes substring throw.
     */
    companion object {

        private val typeCodeRange = IntRange(0, 1)
        private val issuingStateRange = IntRange(2, 4)
        private val documentNumberRange = IntRange(0, 9 - 1)
        private val documentNumberCheckRange = IntRange(9, 9)
        private val personalNumberRange = IntRange(28, 42 - 1)
        private val birthDateRange = IntRange(13, 19 - 1)
        private val birthDateCheckRange = IntRange(19, 19)
        private val expiryDateRange = IntRange(21, 27 - 1)
        private val expiryDateCheckRange = IntRange(27, 27)
        private val nationalityRange = IntRange(10, 13 - 1)
        private val compositeCheckRange = IntRange(43, 43)

        // composite data made of several segments (row index to range)
        private val compositeRanges = listOf(
            1 to (0..9),
            1 to (13..19),
            1 to (21..42)
        )

        private val nameRange = IntRange(5, 43)

    }
}
