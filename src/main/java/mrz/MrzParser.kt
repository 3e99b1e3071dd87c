package mrz

import app.text.parse.collapseSpaces
import mrz.builder.MrzResultBuilder
import mrz.model.DateParser
import mrz.model.DocumentType
import mrz.model.MrzFormat
import mrz.parser.MrzParserOptions

class MrzParser : mrz.parser.MrzParser {
    override fun parse(
        lines: List<String>,
        options: MrzParserOptions
    ): MrzResult {
        val line1 = lines[0]
        val line2 = lines[1]
        // Line 1 must be at least 36 characters and line 2 at least 36, or substring throws
        // StringIndexOutOfBoundsException; lines with fewer than two entries throw on lines[1].
        return MrzResultBuilder(options).run {
            format = MrzFormat.FRENCH_ID
            fields = DateParser.parse(line1.substring(documentTypeRange))
            setLine1(line1.substring(issuingStateRange))
            // Line 2
            setPassportNumber(line2.substring(fullNameRange))
            // Throws NumberFormatException if the check character is a filler or letter rather
            // than a digit.
            passportCheckDigit = line2.substring(versionRange).toInt()
            setPersonalNumber(line1.substring(documentNumberRange))
            setBirthDate(line2.substring(birthDateRange))
            birthDateCheckDigit = line2.substring(checkDigitRange).toInt()

            // Gender: char at 34 of line 2
            val gender = when (line2[34]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setDocumentType(gender)
            // Composite data: line 1 (0..35) followed by line 2 (0..34)
            val compositeStr = compositeRanges.joinToString("") {
                lines[it.first].substring(it.second)
            }
            setCompositeData(compositeStr)
            compositeCheckDigit = line2.substring(finalCheckRange).toInt()

            // Characters 5 through 29 of line 1 (25 characters) go in with space runs collapsed.
            setLine2(
                line1.substring(expiryDateRange).collapseSpaces()
            )

            // Surname: line 2
            setSurname(line2.substring(nationalityRange).collapseSpaces())
            // Joined with a newline, so a caller can split the raw text back into the same two
            // lines.
            setRawText(lines.joinToString("\n"))
            toResult()
        }
    }

    companion object {
        /**
         * Ranges are inclusive: 0..1 takes two characters, 12..12 takes exactly one.
         */
        val documentTypeRange = 0..1
        val issuingStateRange = 2..4
        val fullNameRange = 0..11
        val versionRange = 12..12
        val documentNumberRange = 30..35
        val birthDateRange = 27..32
        val checkDigitRange = 33..33
        val finalCheckRange = 35..35

        val compositeRanges = listOf(0 to (0..35), 1 to (0..34))
        val expiryDateRange = 5..29
        val nationalityRange = 13..26
    }
}
