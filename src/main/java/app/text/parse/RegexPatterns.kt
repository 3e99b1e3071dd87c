package app.text.parse

/**
 * Regex patterns used for parsing.
 */
internal object RegexPatterns {
    /**
     * Matches a "\n\r" pair or a lone "\r". A lone "\n" is not matched.
     */
    val lineBreak = "(\n\r)|(\r)".toRegex()
    /**
     * Matches one or more consecutive '<' so a whole filler run collapses at once.
     */
    val angleBracketRun = "(<)+".toRegex()
}
