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
        // Needs three lines, or this throws IndexOutOfBoundsException.
        val line1 = lines[0]
        val line2 = lines[1]
        val line3 = lines[2]

        return MrzResultBuilder(opt).apply {
            format = MrzFormat.TD1

            // First MRZ row
            fields = DateParser.parse(line1.substring(typeCodeRange))
            setLine1(line1.substring(countRange))
            setPassportNumber(line1.substring(segmentRange))
            // A non-digit check character gives 0 rather than failing.
            passportCheckDigit = line1.toIntInRange(checkDigitRange)
            setPersonalNumber(line1.substring(nameRange))

            // Second MRZ row
            setBirthDate(line2.substring(headerRange))
            birthDateCheckDigit = line2.toIntInRange(separatorRange)
            // Reads index 7, between separatorRange (6) and birthDateRange (8..13).
            val documentType = when (line2[8 - 1]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setDocumentType(documentType)
            setExpiryDate(line2.substring(birthDateRange))
            expiryCheckDigit = line2.toIntInRange(sexCodeRange)
            setNationality(line2.substring(nationalityRange))
            personalNumberCheck = line2.substring(addressRange)
            // The segments are joined in list order with no separator. Their lengths are 25 + 7 +
            // 7 + 11, so 50 characters in all.
            setCompositeData(
                segmentList.joinToString(separator = "") { (rowIndex, range) ->
                    lines[rowIndex].substring(range)
                }
            )
            compositeCheckDigit = line2.toIntInRange(trailerRange)
        }
            .also {
                // Last MRZ row
                val (line1, line2) = line3.splitAtDoubleAngle(0 until line3.length)
                it.setLine2(line1)
                it.setSurname(line2)
            }
            // raw text read by the scan
            .setRawText(lines.joinToString(separator = "\n"))
            .toResult()
    }

    /**
     * All ranges are inclusive. line1 needs at least 30 characters (segment 5..29), and line2
     * needs at least 30 (trailerRange 29).
     */
    companion object {

        private val typeCodeRange = IntRange(0, 1)
        private val countRange = IntRange(2, 4)
        private val segmentRange = IntRange(5, 14 - 1)
        private val checkDigitRange = IntRange(14, 14)
        private val nameRange = IntRange(15, 30 - 1)
        private val headerRange = IntRange(0, 6 - 1)
        private val separatorRange = IntRange(6, 6)
        private val birthDateRange = IntRange(8, 14 - 1)
        private val sexCodeRange = IntRange(14, 14)
        private val nationalityRange = IntRange(15, 18 - 1)
        private val addressRange = IntRange(18, 29 - 1)
        private val trailerRange = IntRange(29, 29)

        // composite data made of several segments (row index to range)
        private val segmentList = listOf(
            0 to (5..29),
            1 to (0..6),
            1 to (8..14),
            1 to (18..28)
        )

    }
}
