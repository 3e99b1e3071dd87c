package mrz.model

/**
 * Document code: the first two characters of line 1 (P passport, V visa, I/A/C identity card,
 * AC crew member certificate).
 */
enum class DateParser {
    Passport, Visa, IdCard, CrewMember, Other;

    companion object {
        fun parse(code: String): DateParser = when {
            // "AC" must be tested before "A", or crew certificates would fall into IdCard.
            code.startsWith("AC") -> CrewMember
            code.startsWith("P") -> Passport
            code.startsWith("V") -> Visa
            code.startsWith("I") || code.startsWith("A") || code.startsWith("C") -> IdCard
            else -> Other
        }
    }
}
