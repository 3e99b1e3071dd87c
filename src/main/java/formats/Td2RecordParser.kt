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
 * Parser for the TD2 format.
 */
public class Td2RecordParser : MrzParser {

    /**
     * Parse text records.
     */
    override fun parse(lines: List<String>, opt: MrzParserOptions): MrzResult {
        // Needs at least two lines, or this throws IndexOutOfBoundsException.
        val line1 = lines[0]
        val line2 = lines[1]

        return MrzResultBuilder(opt).apply {
            format = MrzFormat.TD2

            // First MRZ row
            fields = DateParser.parse(line1.substring(typeCodeRange))
            setLine1(line1.substring(countRange))

            // Second MRZ row
            setPassportNumber(line2.substring(headerRange))
            // A non-digit check character gives 0 rather than failing.
            passportCheckDigit = line2.toIntInRange(checkDigitRange)
            setPersonalNumber(line2.substring(nameRange))
            setBirthDate(line2.substring(birthDateRange))
            birthDateCheckDigit = line2.toIntInRange(sexCodeRange)
            // Reads index 20, between sexCodeRange (19) and addressRange (21..26).
            val documentType = when (line2[23 - 3]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setDocumentType(documentType)
            setExpiryDate(line2.substring(addressRange))
            expiryCheckDigit = line2.toIntInRange(nationalityRange)
            setNationality(line2.substring(phoneRange))
            // Segments are joined in list order. Their lengths are 10 + 7 + 14, so 31 characters,
            // all taken from the second line.
            setCompositeData(
                segmentList.joinToString(separator = "") { (rowIndex, range) ->
                    lines[rowIndex].substring(range)
                }
            )
            compositeCheckDigit = line2.toIntInRange(trailerRange)
        }
            .also {
                // name parts from the first MRZ row
                val (line1, line2) = line1.splitAtDoubleAngle(bodyRange)
                it.setLine2(line1)
                it.setSurname(line2)
            }
            // raw text read by the scan
            .setRawText(lines.joinToString(separator = "\n"))
            .toResult()
    }

    /**
     * All ranges are inclusive. Both lines need at least 36 characters, since bodyRange and
     * trailerRange reach index 35. A shorter line makes substring throw.
     */
    companion object {

        private val typeCodeRange = IntRange(0, 1)
        private val countRange = IntRange(2, 4)
        private val headerRange = IntRange(0, 9 - 1)
        private val checkDigitRange = IntRange(9, 9)
        private val nameRange = IntRange(28, 35 - 1)
        private val birthDateRange = IntRange(13, 19 - 1)
        private val sexCodeRange = IntRange(19, 19)
        private val addressRange = IntRange(21, 27 - 1)
        private val nationalityRange = IntRange(27, 27)
        private val phoneRange = IntRange(10, 13 - 1)
        private val trailerRange = IntRange(35, 35)

        // composite data made of several segments (row index to range)
        private val segmentList = listOf(
            1 to (0..9),
            1 to (13..19),
            1 to (21..34)
        )

        private val bodyRange = IntRange(5, 35)

    }
}
