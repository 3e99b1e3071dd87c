package mrz

import mrz.model.DateParser
import mrz.model.DocumentType
import mrz.model.MrzFormat

/**
 * One decoded MRZ, as MrzResultBuilder.toResult() fills it. Dates are "dd.MM.yyyy" when they
 * parse, the raw MRZ text otherwise; each flag tells whether that check digit matched.
 */
data class MrzResult(
    val format: MrzFormat,
    val documentCode: DateParser,
    val issuingState: String,
    val surname: String,
    val givenNames: String,
    val passportNumber: String,
    val nationality: String,
    val birthDate: String,
    val sex: DocumentType,
    val expirationDate: String,
    val personalNumber: String,
    val personalNumber2: String,
    val compositeData: String,
    val rawText: String,
    val passportCheckValid: Boolean,
    val birthDateCheckValid: Boolean,
    val expiryDateCheckValid: Boolean,
    val compositeCheckValid: Boolean
)
