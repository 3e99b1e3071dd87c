package mrz.parser

import mrz.MrzResult

interface MrzParser {

    /**
     * Builds one result from the given MRZ lines, shaped by the options passed.
     */
    fun parse(lines: List<String>, options: MrzParserOptions): MrzResult
}
