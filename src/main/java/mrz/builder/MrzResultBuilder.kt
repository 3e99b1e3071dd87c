/*
 * Collects MRZ fields one at a time and turns them into an immutable MrzResult. Parsers fill the
 * public vars, directly or through the chaining setters, and call toResult once all fields are
 * set. toResult normalizes spacing and date formats. It also checks the four check digits against
 * the raw, unformatted field strings, so fields must be stored exactly as read from the MRZ. The
 * constructor's options are not read by any shown member.
 */
package mrz.builder

import app.text.parse.DateFormats
import app.text.parse.collapseSpaces
import app.text.parse.reformatDate
import mrz.MrzResult
import mrz.model.DateParser
import mrz.model.DocumentType
import mrz.model.MrzFormat
import mrz.model.MrzParseException
import mrz.parser.MrzParserOptions

class MrzResultBuilder(opt: MrzParserOptions) {

    var format: MrzFormat? = null
    var documentCode: DateParser? = null

    var issuingState = ""
    var surname = ""
    var givenNames = ""
    var passportNumber = ""
    /**
     * Check digits have no setters and are assigned directly. An unset digit stays 0, which
     * matches a field whose weighted sum ends in 0, an empty field included.
     */
    var passportCheckDigit = 0
    var nationality = ""
    var birthDate = ""
    var birthDateCheckDigit = 0
    var sex = DocumentType.Unknown
    var expiryDate = ""
    var expiryCheckDigit = 0
    var personalNumber = ""
    var personalNumber2 = ""
    var compositeData = ""
    var compositeCheckDigit = 0
    var rawText = ""

    // Setters the parsers call one field at a time; each returns the builder for chaining.
    fun setIssuingState(value: String) = apply { issuingState = value }
    fun setSurname(value: String) = apply { surname = value }
    fun setGivenNames(value: String) = apply { givenNames = value }
    fun setPassportNumber(value: String) = apply { passportNumber = value }
    fun setNationality(value: String) = apply { nationality = value }
    fun setBirthDate(value: String) = apply { birthDate = value }
    fun setSex(value: DocumentType) = apply { sex = value }
    fun setExpiryDate(value: String) = apply { expiryDate = value }
    fun setPersonalNumber(value: String) = apply { personalNumber = value }
    fun setCompositeData(value: String) = apply { compositeData = value }
    fun setRawText(value: String) = apply { rawText = value }

    // Weighted sum (weights 7, 3, 1 repeating) of the character values, compared modulo 10.
    fun verifyCheckDigit(code: String, checkDigit: Int): Boolean {
        val weights = arrayOf(7, 3, 1)
        var total = 0
        // Example: "520727" gives 5·7 + 2·3 + 0·1 + 7·7 + 2·3 + 7·1 = 103, so a check digit of 3
        // is valid.
        for ((i, c) in code.withIndex()) {
            val weight = weights[i % weights.size]
            // Digits count at face value and letters A–Z count as 10–35. The filler '<', lowercase
            // letters and every other character count as 0.
            val value = when (c) {
                in '0'..'9' -> c - '0'
                in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            total += weight * value
        }
        // Only the last decimal digit of the sum is compared, so the total may grow freely without
        // affecting the outcome.
        return checkDigit == total % 10
    }

    fun toResult(): MrzResult {
        // A missing format or documentCode throws MrzParseException. Surname, given names,
        // composite data and raw text pass through unchanged, while the check flags are computed
        // from the raw strings, not from the reformatted dates.
        return MrzResult(
            format = format ?: throw MrzParseException(),
            documentCode = documentCode ?: throw MrzParseException(),
            issuingState = issuingState.collapseSpaces(),
            surname = surname,
            givenNames = givenNames,
            passportNumber = passportNumber.collapseSpaces(),
            nationality = nationality.collapseSpaces(),
            birthDate = birthDate.reformatDate(DateFormats.shortYearDateFormat),
            sex = sex,
            expirationDate = expiryDate.reformatDate(DateFormats.plainDateFormat),
            personalNumber = personalNumber.collapseSpaces(),
            personalNumber2 = personalNumber2.collapseSpaces(),
            compositeData = compositeData,
            rawText = rawText,
            passportCheckValid = verifyCheckDigit(
                code = passportNumber,
                checkDigit = passportCheckDigit
            ),
            birthDateCheckValid = verifyCheckDigit(
                code = birthDate,
                checkDigit = birthDateCheckDigit
            ),
            expiryDateCheckValid = verifyCheckDigit(
                code = expiryDate,
                checkDigit = expiryCheckDigit
            ),
            compositeCheckValid = verifyCheckDigit(
                code = compositeData,
                checkDigit = compositeCheckDigit
            )
        )
    }
}
