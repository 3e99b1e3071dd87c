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
        // Fewer than two lines throws IndexOutOfBoundsException, and each line needs at least 36
        // characters, because ranges reach index 35.
        val line1 = lines[0]
        val line2 = lines[1]
        return MrzResultBuilder(options).run {
            format = MrzFormat.FRENCH_ID
            documentCode = DateParser.parse(line1.substring(documentTypeRange))
            setIssuingState(line1.substring(issuingStateRange))
            // Line 2
            setPassportNumber(line2.substring(documentNumberRange))
            // substring with an IntRange includes both ends, so 12..12 yields one character; toInt
            // throws NumberFormatException if it is not a digit.
            passportCheckDigit = line2.substring(documentNumberCheckRange).toInt()
            setPersonalNumber(line1.substring(personalNumberRange))
            setBirthDate(line2.substring(birthDateRange))
            birthDateCheckDigit = line2.substring(birthDateCheckRange).toInt()

            // Gender: char at 34 of line 2
            val gender = when (line2[34]) {
                'M' -> DocumentType.Male
                'F' -> DocumentType.Female
                else -> DocumentType.Unknown
            }
            setSex(gender)
            // Composite data: line 1 (0..35) followed by line 2 (0..34)
            val compositeStr = compositeRanges.joinToString("") {
                lines[it.first].substring(it.second)
            }
            setCompositeData(compositeStr)
            compositeCheckDigit = line2.substring(compositeCheckRange).toInt()

            setSurname(
                line1.substring(surnameRange).collapseSpaces()
            )

            // Given names: line 2
            setGivenNames(line2.substring(givenNamesRange).collapseSpaces())
            setRawText(lines.joinToString("\n"))
            toResult()
        }
    }

    companion object {
        val documentTypeRange = 0..1
        val issuingStateRange = 2..4
        val documentNumberRange = 0..11
        val documentNumberCheckRange = 12..12
        val personalNumberRange = 30..35
        val birthDateRange = 27..32
        val birthDateCheckRange = 33..33
        val compositeCheckRange = 35..35

        val compositeRanges = listOf(0 to (0..35), 1 to (0..34))
        val surnameRange = 5..29
        val givenNamesRange = 13..26
    }
}
