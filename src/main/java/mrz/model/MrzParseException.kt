package mrz.model

/**
 * Thrown when a result is built before its format or document code was set.
 */
class MrzParseException(message: String? = null) : RuntimeException(message)
