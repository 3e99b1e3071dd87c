package mrz.model

/**
 * Sex field of the MRZ.
 */
enum class DocumentType {
    /**
     * The type of MrzResult.sex.
     */
    Male, Female, Unknown
}
