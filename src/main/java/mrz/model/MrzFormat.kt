package mrz.model

/**
 * MRZ layouts the parsers read.
 */
enum class MrzFormat {
    /**
     * MrzResult.format holds one of these for every decoded result.
     */
    TD1, TD2, TD3, MRVA, MRVB, FRENCH_ID
}
